/*
 * Logs whether the Tapjoy connection succeeded or failed, under the offerwall module's log tag,
 * and does nothing else.
 */
package de.miralor.applike.rsmodule

import android.util.Log

import unnamed.TapjoyConnectCallback

class ConnectListener : TapjoyConnectCallback() {
    override fun onConnectSuccess() {
        Log.d("RNTapjoyOfferwall", "onConnectSuccess()")
    }

    override fun onConnectFailure() {
        Log.d("RNTapjoyOfferwall", "onConnectFailure()")
    }
}
