/*
 * Starts the Tapjoy SDK for a user and opens offerwall placements on request, acting itself as the
 * placement listener. startTapjoySDK must run first: it registers the current activity with
 * TapjoyManager and starts the connection. requestTapjoyOfferwall asks for content only once
 * TapjoyManager reports a connection. When content arrives, onContentReady shows it; the other
 * callbacks only log.
 */
package de.miralor.applike.rsmodule

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tapjoy.TJActionRequest
import com.tapjoy.TJPlacement

import java.util.Hashtable

import unnamed.PlacementListener
import unnamed.TapjoyError
import unnamed.TapjoyManager

class ALNativeTapjoyIntegration(reactContext: ReactApplicationContext?) :
    ReactContextBaseJavaModule(reactContext), PlacementListener {
    override fun getName(): String {
        return "ALNativeTapjoyIntegration"
    }

    @ReactMethod
    fun startTapjoySDK(
        sdkKey: String?,
        userId: String?,
        promise: Promise,
    ) {
        // Characters up to the space are trimmed, so null, "" or "  " reject with code "0" before
        // any SDK call.
        if (userId == null || userId.trim { it <= ' ' }.isEmpty()) {
            promise.reject("0", "UUID not available")
            return
        }
        val activity = currentActivity
        if (activity == null) {
            promise.reject("1", "Activity is null")
            return
        }
        val connectFlags = Hashtable<String, String>()
        connectFlags["TJC_OPTION_USER_ID"] = userId
        TapjoyManager.setActivity(activity)
        // The connection result reaches only ConnectListener's logs; the promise resolves right
        // after this call without waiting for it.
        TapjoyManager.connect(
            activity,
            sdkKey,
            connectFlags,
            ConnectListener()
        )
        promise.resolve(null)
    }

    @ReactMethod
    fun requestTapjoyOfferwall(placementId: String?, promise: Promise) {
        // The placement is created and requested on the main thread, and the promise settles
        // inside the posted block, after the bridge call has returned.
        Handler(Looper.getMainLooper()).post {
            val placement =
                TapjoyManager.getPlacement(placementId, this)
            // The placement is built even when not connected; only the request is skipped, and the
            // rejection uses code "1".
            if (TapjoyManager.isConnected()) {
                placement.requestContent()
                promise.resolve(null)
            } else {
                promise.reject("1", "Tapjoy offerwall not available")
            }
        }
    }

    override fun onRequestSuccess(tjPlacement: TJPlacement) {
        Log.d(TAG, "onRequestSuccess()")
    }

    override fun onRequestFailure(placement: TJPlacement, error: TapjoyError) {
        Log.d(TAG, "onRequestFailure" + error.message)
    }

    override fun onContentReady(placement: TJPlacement) {
        // Content is shown as soon as it is ready, with no further call from JavaScript.
        if (placement.isContentReady) {
            placement.showContent()
        }
    }

    override fun onContentShow(placement: TJPlacement) {
        Log.d(TAG, "onContentShow()")
    }

    override fun onContentDismiss(placement: TJPlacement) {
        Log.d(TAG, "onContentDismiss")
    }

    override fun onPurchaseRequest(
        tjPlacement: TJPlacement,
        tjActionRequest: TJActionRequest,
        productId: String,
    ) {
        Log.d(TAG, "onPurchaseRequest()")
    }

    override fun onRewardRequest(
        tjPlacement: TJPlacement,
        tjActionRequest: TJActionRequest,
        itemId: String,
        quantity: Int,
    ) {
        Log.d(TAG, "onRewardRequest()")
    }

    override fun onClick(tjPlacement: TJPlacement) {
        Log.d(TAG, "onClick()")
    }

    companion object {
        private const val TAG = "RNTapjoyOfferwall"
    }
}
