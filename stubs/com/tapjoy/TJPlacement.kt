// Stand-in for the Tapjoy SDK's placement: an offerwall placement that is requested, then shown on
// the activity TapjoyManager keeps. No ad server is asked.
package com.tapjoy

import android.util.Log
import unnamed.PlacementListener
import unnamed.TapjoyError
import unnamed.TapjoyManager

class TJPlacement(val placementId: String?, private val listener: PlacementListener) {
    var isContentReady = false
        private set

    /**
     * Answers at once on this thread, unlike Tapjoy, which answers later after asking its server.
     */
    fun requestContent() {
        if (placementId.isNullOrBlank()) {
            listener.onRequestFailure(this, TapjoyError("Placement id is blank"))
            return
        }
        isContentReady = true
        listener.onRequestSuccess(this)
        listener.onContentReady(this)
    }

    fun showContent() {
        if (!isContentReady) return
        isContentReady = false
        Log.i("TJPlacement", "offerwall $placementId shown on ${TapjoyManager.offerwallActivity?.localClassName}")
        listener.onContentShow(this)
    }
}

/** A request the offerwall makes of the app; the app's listener only logs it. */
class TJActionRequest
