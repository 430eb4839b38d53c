/*
 * A runnable walkthrough, not a check: it asserts nothing and fails only if a call throws. Stub
 * Promise and Callback objects print each result JS would receive, and the whole ShadowLog is
 * printed at the end.
 */
package de.miralor.applike.rsmodule

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays React Native's part: the host creates the app's modules from ALNativePackage on its
 * context, resumes an activity, and JS calls a few methods. What JS receives is printed, then the log.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Prints the outcome instead of storing it. The three-argument reject drops the throwable and
     * prints only code and message.
     */
    private fun js(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("JS <- $call resolved $value")
        override fun reject(code: String?, message: String?) = println("JS <- $call rejected $code: $message")
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }

    private fun jsCallback(call: String) = Callback { args -> println("JS <- $call called back ${args.toList()}") }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ReactApplicationContext(activity.application)
        context.onHostResume(activity)
        // Keyed by module name, so the lookups below do not depend on list order.
        val modules = ALNativePackage().createNativeModules(context).associateBy { it.name }
        println("JS sees native modules ${modules.keys}")

        val prefs = modules["ALNativeSharedPreferences"] as ALNativeSharedPreferences
        prefs.setUserId("user-42")
        prefs.setValue("token", "session-token")
        prefs.getUserId(js("ALNativeSharedPreferences.getUserId"))
        prefs.getValue("token", jsCallback("ALNativeSharedPreferences.getValue"))
        // On a fresh run this prints 1, because the count starts at zero.
        prefs.setShowRatingCount(js("ALNativeSharedPreferences.setShowRatingCount"))
        // No bundle version was stored, so this prints the default.
        prefs.getBundleVersion(js("ALNativeSharedPreferences.getBundleVersion"))

        val logger = modules["ALNativeLogger"] as ALNativeLogger
        logger.refreshLoggerConfig()
        logger.reportLog("wallet opened", "general", "info", WritableNativeMap().apply { putString("screen", "wallet") })
        logger.logToFirebase("app_open")

        val tapjoy = modules["ALNativeTapjoyIntegration"] as ALNativeTapjoyIntegration
        tapjoy.startTapjoySDK("sdk-key", "user-42", js("ALNativeTapjoyIntegration.startTapjoySDK"))
        // Issued before the looper is idled, so its promise prints only once the next line runs
        // the main looper.
        tapjoy.requestTapjoyOfferwall("offerwall", js("ALNativeTapjoyIntegration.requestTapjoyOfferwall"))
        shadowOf(Looper.getMainLooper()).idle()

        (modules["RNEventModule"] as RNEventModule).sendWalletUpdateEvent()

        // Log lines follow the JS results, so the printed order separates what JS saw from what
        // was logged.
        println("--- log ---")
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
    }
}
