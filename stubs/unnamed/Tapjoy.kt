// Stand-in for the Tapjoy SDK's connection and listener types: connecting needs a non-blank SDK
// key and a user id flag; no ad server is asked.
package unnamed

import android.app.Activity
import com.tapjoy.TJActionRequest
import com.tapjoy.TJPlacement
import java.util.Hashtable

class TapjoyError(val message: String)

interface PlacementListener {
    fun onRequestSuccess(tjPlacement: TJPlacement)
    fun onRequestFailure(placement: TJPlacement, error: TapjoyError)
    fun onContentReady(placement: TJPlacement)
    fun onContentShow(placement: TJPlacement)
    fun onContentDismiss(placement: TJPlacement)
    fun onPurchaseRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, productId: String)
    fun onRewardRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, itemId: String, quantity: Int)
    fun onClick(tjPlacement: TJPlacement)
}

abstract class TapjoyConnectCallback {
    abstract fun onConnectSuccess()
    abstract fun onConnectFailure()
}

object TapjoyManager {
    var offerwallActivity: Activity? = null
        private set
    private var connected = false

    fun setActivity(activity: Activity?) {
        offerwallActivity = activity
    }

    fun connect(activity: Activity, sdkKey: String?, flags: Hashtable<String, String>, callback: TapjoyConnectCallback) {
        connected = !sdkKey.isNullOrBlank() && !flags["TJC_OPTION_USER_ID"].isNullOrBlank()
        // The callback runs at once, on the caller's thread, before connect returns; the Tapjoy
        // SDK instead reports the connect result later, once its server request finishes.
        if (connected) callback.onConnectSuccess() else callback.onConnectFailure()
    }

    fun isConnected() = connected

    fun getPlacement(placementId: String?, listener: PlacementListener) = TJPlacement(placementId, listener)
}
