/*
 * Hands the React Native host four native modules, all built on the same context that the host
 * passes in.
 */
package de.miralor.applike.rsmodule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's React Native package: registers its native modules on the host's context.
 */
class ALNativePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Tests cast these modules by list index, so changing the order breaks them.
        return listOf(
            ALNativeLogger(reactContext),
            ALNativeSharedPreferences(reactContext),
            ALNativeTapjoyIntegration(reactContext),
            RNEventModule(reactContext)
        )
    }
}
