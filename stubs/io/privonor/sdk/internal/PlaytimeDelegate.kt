// Stand-in for the Playtime rewards SDK's engine. Its state is kept in SharedPreferences; a small
// catalogue of partner apps stands for the server's answer, split by what the PackageManager finds
// installed; rewards are the installed partner apps not yet paid out.
package io.privonor.sdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.privonor.sdk.PlaytimeInitialisationListener
import io.privonor.sdk.PlaytimeNotInitializedException
import io.privonor.sdk.PlaytimeParams
import io.privonor.sdk.custom.PlaytimeCampaign
import io.privonor.sdk.custom.PlaytimeCampaignListener
import io.privonor.sdk.custom.PlaytimeCustom
import io.privonor.sdk.custom.PlaytimePayoutListener
import io.privonor.sdk.custom.PlaytimeRewardListener

class PlaytimeDelegate {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("playtime_sdk", Context.MODE_PRIVATE)

    private fun tosAccepted(ctx: Context) = prefs(ctx).getBoolean(TOS, false)

    private fun initialised(ctx: Context) = tosAccepted(ctx) || prefs(ctx).getBoolean(USAGE, false)

    private fun paid(ctx: Context): Set<String> = prefs(ctx).getStringSet(PAID, emptySet())!!

    private fun installed(ctx: Context, app: PlaytimeCampaign) = try {
        ctx.packageManager.getPackageInfo(app.packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun unpaid(ctx: Context): List<PlaytimeCampaign> {
        val paid = paid(ctx)
        return CATALOGUE.filter { installed(ctx, it) && it.packageName !in paid }
    }

    private fun accept(ctx: Context, key: String, listener: PlaytimeInitialisationListener) {
        prefs(ctx).edit().putBoolean(key, true).apply()
        listener.onInitialisationFinished()
    }

    fun setTosAccepted(ctx: Context, params: PlaytimeParams?, listener: PlaytimeInitialisationListener) =
        accept(ctx, TOS, listener)

    fun setUsagePermissionAccepted(ctx: Context, listener: PlaytimeInitialisationListener) = accept(ctx, USAGE, listener)

    fun showUsagePermissionScreen(activity: Activity) {
        if (!initialised(activity)) throw PlaytimeNotInitializedException()
        activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    fun requestPartnerApps(context: Context?, layout: FrameLayout?, params: PlaytimeParams?, listener: PlaytimeCampaignListener) {
        val ctx = context ?: layout?.context ?: return listener.onError(IllegalArgumentException("No context"))
        if (!initialised(ctx)) return listener.onError(PlaytimeNotInitializedException())
        val apps = CATALOGUE.filterNot { installed(ctx, it) }
        layout?.run {
            removeAllViews()
            addView(LinearLayout(this.context).apply {
                orientation = LinearLayout.VERTICAL
                apps.forEach { app -> addView(TextView(this.context).apply { text = "${app.title} +${app.coins}" }) }
            })
        }
        listener.onSuccess(apps)
    }

    fun requestInstalledPartnerApps(ctx: Context, params: PlaytimeParams?, listener: PlaytimeCampaignListener) {
        if (!initialised(ctx)) return listener.onError(PlaytimeNotInitializedException())
        listener.onSuccess(CATALOGUE.filter { installed(ctx, it) })
    }

    fun requestRewards(ctx: Context, params: PlaytimeParams?, listener: PlaytimeRewardListener) {
        if (!initialised(ctx)) return listener.onError(PlaytimeNotInitializedException())
        listener.onSuccess(unpaid(ctx))
    }

    fun doPayout(ctx: Context, params: PlaytimeParams?, listener: PlaytimePayoutListener) {
        if (!initialised(ctx)) return listener.onError(PlaytimeNotInitializedException())
        val rewards = unpaid(ctx)
        prefs(ctx).edit().putStringSet(PAID, paid(ctx) + rewards.map { it.packageName }).apply()
        listener.onSuccess(rewards.sumOf { it.coins })
    }

    fun faceVerification(activity: Activity, callback: PlaytimeCustom.FaceVerificationCallback) = when {
        !initialised(activity) -> callback.onNotInitialized()
        !tosAccepted(activity) -> callback.onTosIsNotAccepted()
        else -> {
            prefs(activity).edit().putBoolean(FACE_PENDING, true).apply()
            callback.onPendingReview()
        }
    }

    fun faceVerificationStatus(ctx: Context, callback: PlaytimeCustom.FaceVerificationStatusCallback) = when {
        !initialised(ctx) -> callback.onNotInitialized()
        !tosAccepted(ctx) -> callback.onTosIsNotAccepted()
        prefs(ctx).getBoolean(FACE_PENDING, false) -> callback.onPendingReview()
        else -> callback.onNotVerified()
    }

    private companion object {
        const val TOS = "tosAccepted"
        const val USAGE = "usagePermissionAccepted"
        const val PAID = "paidOut"
        const val FACE_PENDING = "faceVerificationPending"
        val CATALOGUE = listOf(
            PlaytimeCampaign("io.privonor.partner.puzzle", "Puzzle Quest", 150),
            PlaytimeCampaign("io.privonor.partner.farm", "Farm Days", 300),
            PlaytimeCampaign("io.privonor.partner.racer", "Street Racer", 500),
        )
    }
}
