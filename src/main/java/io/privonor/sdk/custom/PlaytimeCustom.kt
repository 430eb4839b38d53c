package io.privonor.sdk.custom

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import io.privonor.sdk.PlaytimeInitialisationListener
import io.privonor.sdk.PlaytimeNotInitializedException
import io.privonor.sdk.PlaytimeParams
import io.privonor.sdk.internal.PlaytimeDelegate

object PlaytimeCustom {

    /**
     * Used to signal that the user accepted the terms of service
     */
    @JvmField
    val EVENT_AGB_ACCEPTED = 2

    /**
     * Used to signal that the user declined the terms of service
     */
    @JvmField
    val EVENT_AGB_DECLINED = 3

    /**
     * Used to signal that the terms of service were presented to the user.
     */
    @JvmField
    val EVENT_AGB_SHOWN = 1

    /**
     * Used to signal that the app was opened
     */
    @JvmField
    val EVENT_APP_OPEN = 12

    /**
     * Used to signal that the user saw campaigns.
     */
    @JvmField
    val EVENT_CAMPAIGNS_SHOWN = 10

    /**
     * Used to signal that the app did load for the first time.
     */
    @JvmField
    val EVENT_FIRST_IMPRESSION = 13

    /**
     * Event code for the user accepting the usage permission. Each event code is a distinct Int (1
     * to 13, with gaps), so new codes must not reuse an existing value.
     */
    @JvmField
    val EVENT_USAGE_PERMISSION_ACCEPTED = 4

    /**
     * Event code for the user denying the usage permission; it pairs with
     * EVENT_USAGE_PERMISSION_ACCEPTED.
     */
    @JvmField
    val EVENT_USAGE_PERMISSION_DENIED = 5

    /**
     * Used to signal that the user finished a video
     */
    @JvmField
    val EVENT_VIDEO_ENDED = 9

    /**
     * Used to signal that the user paused a video
     */
    @JvmField
    val EVENT_VIDEO_PAUSE = 8

    /**
     * Used to signal that the user started playing a video
     */
    @JvmField
    val EVENT_VIDEO_PLAY = 7

    /**
     * Created once, when PlaytimeCustom is first accessed, and shared by every call below, so any
     * state it holds is shared process-wide.
     */
    private val delegate = PlaytimeDelegate()

    /**
     * Call to trigger a payout.
     * Use the [PlaytimePayoutListener] to get a callback on success or failure
     */
    @JvmStatic
    fun doPayout(context: Context, listener: PlaytimePayoutListener) {
        // This short overload passes PlaytimeParams.EMPTY, while the other short overloads pass
        // null for params. The three-argument doPayout accepts either.
        doPayout(context, PlaytimeParams.EMPTY, listener)
    }

    /**
     * Method to Start face verification
     * @param activity User Context
     * @param callback receives the verification result
     */
    @JvmStatic
    fun faceVerification(activity: Activity, callback: FaceVerificationCallback) {
        // Any outcome, including an uninitialized SDK or terms of service not yet accepted,
        // reaches the caller only through one of the callback methods.
        delegate.faceVerification(activity, callback)
    }

    /**
     * Method to get face verification status
     * @param ctx User Context
     * @param callback callback Verification status failure or success
     */
    @JvmStatic
    fun faceVerificationStatus(ctx: Context, callback: FaceVerificationStatusCallback) {
        // The status arrives only through the callback; this method returns nothing.
        delegate.faceVerificationStatus(ctx, callback)
    }

    /**
     * Trigger list of installed partner app campaigns.
     *
     * Use the [PlaytimeCampaignListener] to get a callback on success or failure
     *
     * @param context If you are in an activity context, please prefer it over application context
     * @param listener to get a callback on success or failure
     */
    @JvmStatic
    fun requestInstalledPartnerApps(context: Context, listener: PlaytimeCampaignListener) {
        // Passes null params, meaning no extra request parameters.
        requestInstalledPartnerApps(context, null, listener)
    }

    /**
     * Trigger list of partner app campaigns.
     *
     * Use the [PlaytimeCampaignListener] to get a callback on success or failure
     *
     * @param context If you are in an activity context, please prefer it over application context
     * @param layout Optional layout.
     * @param params Optional request parameters
     * @param listener to get a callback on success or failure
     */
    @JvmStatic
    fun requestPartnerApps(
        context: Context?,
        layout: FrameLayout?,
        params: PlaytimeParams?,
        listener: PlaytimeCampaignListener
    ) {
        // Only this overload accepts a nullable Context. A null context is forwarded unchanged to
        // the delegate.
        delegate.requestPartnerApps(context, layout, params, listener)
    }

    /**
     * Trigger list of partner apps and games having rewards.
     * Use the [PlaytimeRewardListener] to get a callback on success or failure
     *
     * @param context If you are in an activity context, please prefer it over application context
     * @param listener to get a callback on success or failure
     */
    @JvmStatic
    fun requestRewards(context: Context, listener: PlaytimeRewardListener) {
        // Passes null params, meaning no extra request parameters.
        requestRewards(context, null, listener)
    }

    /**
     * Accept terms of service on behalf of your user.
     * @param context for some actions, it is better to use activity context instead of application context
     */
    @JvmStatic
    fun setTosAccepted(context: Context, listener: PlaytimeInitialisationListener) {
        // Passes null params; success or failure is reported through the listener.
        setTosAccepted(context, null, listener)
    }

    /**
     * Tell the SDK that your user accepted the usage permission.
     *
     * @param listener You can provide a listener to receive callbacks on success or failure of the initialization.
     */
    @JvmStatic
    fun setUsagePermissionAccepted(ctx: Context, listener: PlaytimeInitialisationListener) {
        // Unlike setTosAccepted, this call has no PlaytimeParams overload.
        delegate.setUsagePermissionAccepted(ctx, listener)
    }

    /**
     * Show the usage permission screen.
     *
     * @param activity : calling activity
     */
    @Throws(PlaytimeNotInitializedException::class)
    @JvmStatic
    fun showUsagePermissionScreen(activity: Activity) {
        // The @Throws annotation exposes PlaytimeNotInitializedException as a checked exception to
        // Java callers. Kotlin callers are not forced to catch it.
        delegate.showUsagePermissionScreen(activity)
    }

    /**
     * Call to trigger a payout.
     * Use the [PlaytimePayoutListener] to get a callback on success or failure
     *
     * @param params Optional request parameters
     */
    @JvmStatic
    fun doPayout(ctx: Context, params: PlaytimeParams?, listener: PlaytimePayoutListener) {
        // Params may be null and are forwarded unchanged.
        delegate.doPayout(ctx, params, listener)
    }

    /**
     * Trigger list of installed partner app campaigns.
     *
     * Use the [PlaytimeCampaignListener] to get a callback on success or failure
     *
     * @param ctx If you are in an activity context, please prefer it over application context
     * @param params Optional request parameters
     * @param listener to get a callback on success or failure
     */
    @JvmStatic
    fun requestInstalledPartnerApps(
        ctx: Context,
        params: PlaytimeParams?,
        listener: PlaytimeCampaignListener
    ) {
        // Params may be null and are forwarded unchanged.
        delegate.requestInstalledPartnerApps(ctx, params, listener)
    }

    /**
     * Trigger list of partner app campaigns.
     *
     * Use the [PlaytimeCampaignListener] to get a callback on success or failure
     *
     * @param context If you are in an activity context, please prefer it over application context
     * @param layout Optional layout.
     * @param listener to get a callback on success or failure
     */
    @JvmStatic
    fun requestPartnerApps(
        context: Context,
        layout: FrameLayout?,
        listener: PlaytimeCampaignListener
    ) {
        // Passes null params. The non-null Context here is widened to the nullable parameter of
        // the four-argument overload.
        requestPartnerApps(context, layout, null, listener)
    }

    /**
     * Trigger list of partner apps and games having rewards.
     *
     * Use the [PlaytimeRewardListener] to get a callback on success or failure
     *
     * @param ctx If you are in an activity context, please prefer it over application context
     * @param params Optional request parameters
     * @param listener to get a callback on success or failure
     */
    @JvmStatic
    fun requestRewards(
        ctx: Context,
        params: PlaytimeParams?,
        listener: PlaytimeRewardListener
    ) {
        // Params may be null and are forwarded unchanged.
        delegate.requestRewards(ctx, params, listener)
    }

    /**
     * Accept terms of service on behalf of your user.
     * @param ctx for some actions, it is better to use activity context instead of application context
     * @param params Optional request parameters
     * @param listener You can provide a listener to receive a callback on success or failure.
     */
    @JvmStatic
    fun setTosAccepted(ctx: Context, params: PlaytimeParams?, listener: PlaytimeInitialisationListener) {
        // Params may be null and are forwarded unchanged.
        delegate.setTosAccepted(ctx, params, listener)
    }

    /**
     * Callback response for Face verification
     */
    interface FaceVerificationCallback {
        /**
         * Triggered when a verification is successfully verified
         */
        fun onSuccess()

        /**
         * Triggered when the liveness check failed
         */
        fun onLivenessCheckFailed()

        /**
         * Triggered when max attempt is completed on face verification
         */
        fun onMaxAttemptsReached()

        /**
         * Triggered when the verification is pending review
         */
        fun onPendingReview()

        /**
         * Triggered when tos has not accepted yet
         */
        fun onTosIsNotAccepted()

        /**
         * Triggered when a user dismisses the face verification screen.
         */
        fun onCancel()

        /**
         * Triggered when the user is already verified
         */
        fun onAlreadyVerified()

        /**
         * Triggered when the SDK is not initialized.
         */
        fun onNotInitialized()

        /**
         * Triggered when an error occurs
         */
        fun onError(exception: Exception)
    }

    /**
     * Callback response for Face verification Status
     */
    interface FaceVerificationStatusCallback {
        /**
         * Triggered when User doesn't verified yet
         */
        fun onNotVerified()

        /**
         * Triggered when tos has not accepted yet
         */
        fun onTosIsNotAccepted()

        /**
         * Triggered upon face verified
         */
        fun onVerified()

        /**
         * Triggered when max attempt is completed on face verification
         */
        fun onMaxAttemptsReached()

        /**
         * Triggered when the verification is pending review
         */
        fun  onPendingReview()

        /**
         * Triggered when the SDK is not initialized.
         */
        fun onNotInitialized()

        /**
         * Triggered when an error occurs
         */
        fun onError(exception: Exception)
    }
}
