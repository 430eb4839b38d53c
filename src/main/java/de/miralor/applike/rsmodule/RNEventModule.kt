package de.miralor.applike.rsmodule

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

class RNEventModule(
    reactApplicationContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactApplicationContext) {
    private val reactApplicationContext: ReactApplicationContext
    override fun getName(): String {
        return "RNEventModule"
    }

    /**
     * Emits the event to JS with no payload.
     */
    fun sendWalletUpdateEvent() {
        reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
            .emit("update_wallet_event", null)
    }

    /**
     * The first module built becomes the static instance and later ones never replace it.
     * Instance() stays null until one is built.
     */
    init {
        this.reactApplicationContext = reactApplicationContext
        if (instance == null) {
            instance = this
        }
    }

    companion object {
        private var instance: RNEventModule? = null
        fun Instance(): RNEventModule? {
            return instance
        }
    }
}
