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
     * The latest module built, the one of the current React context, becomes the static instance.
     * Instance() stays null until one is built.
     */
    init {
        this.reactApplicationContext = reactApplicationContext
        instance = this
    }

    companion object {
        private var instance: RNEventModule? = null
        fun Instance(): RNEventModule? {
            return instance
        }
    }
}
