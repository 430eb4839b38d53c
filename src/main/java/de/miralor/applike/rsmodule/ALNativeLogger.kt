/*
 * Bridges native logging to JavaScript. One call pushes user, app and server settings into
 * LoggerConfig. Two others normalize a message's channel, level and extra fields, then hand it to
 * LogManager's anonymous or user log. The last records a bare Firebase Analytics event.
 * Configuration reads AppPrefs at call time, so later changes to the user id, token or bundle
 * version reach the logger only when it is called again.
 */
package de.miralor.applike.rsmodule

import android.util.Log

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import unnamed.AppPrefs
import unnamed.ConfigCallback
import unnamed.LogChannel
import unnamed.LogLevel
import unnamed.LogManager
import unnamed.LoggerConfig

class ALNativeLogger(context: ReactApplicationContext?) : ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "ALNativeLogger"
    }

    @ReactMethod
    fun refreshLoggerConfig() {
        // Nothing is configured while no activity is attached; the attached activity is handed to
        // ConfigCallback.
        this.currentActivity?.let {
            LoggerConfig.configure(
                advertisingId = AppPrefs.getAdvertisingId(reactApplicationContext),
                agent = "rewardapp.example",
                appSiteId = "517",
                appVersion = AppPrefs.getBundleVersion(reactApplicationContext, "0") ?: "0",
                username = AppPrefs.getUserId(reactApplicationContext, "") ?: "",
                accessToken = AppPrefs.getValue(reactApplicationContext, "token", "") ?: "",
                serverUrl = if ("appProduction".contains("Sandbox")) LoggerConfig.sandboxUrl else LoggerConfig.prodUrl,
                useSandbox = "appProduction".contains("Sandbox"),
                consentConfirmed = true,
                callback = ConfigCallback(it)
            )
        }
    }

    @ReactMethod
    fun reportAnonymousLog(message: String?, channel: String, level: String, fields: ReadableMap) {
        // Only string values survive, so fields {a: "x", b: 3} become the extra map {a=x}.
        val extraMap = fields.toHashMap().filterValues { it is String }
            .map { it.key to (it.value as String) }
            .toMap()
        var logChannel = LogChannel.GENERAL
        var logLevel = LogLevel.INFO
        try {
            // Names match enum constants case-insensitively, so "error" becomes ERROR. If the
            // channel fails to parse, the level line is skipped: channel "foo" with level "error"
            // logs as GENERAL at INFO.
            logChannel = LogChannel.valueOf(channel.uppercase(Locale.ROOT))
            logLevel = LogLevel.valueOf(level.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            Log.e(name, e.message!!)
        }
        // A null message throws NullPointerException before anything is reported.
        LogManager.instance()
            .reportAnonymousLog(message!!, logChannel, logLevel, extra = extraMap)
    }

    @ReactMethod
    fun reportLog(message: String?, channel: String, level: String, fields: ReadableMap) {
        val extraMap = fields.toHashMap().filterValues { it is String }
            .map { it.key to (it.value as String) }
            .toMap()
        var logChannel = LogChannel.GENERAL
        var logLevel = LogLevel.INFO
        try {
            logChannel = LogChannel.valueOf(channel.uppercase(Locale.ROOT))
            logLevel = LogLevel.valueOf(level.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            Log.e(name, e.message!!)
        }
        // Parsing is the same as in reportAnonymousLog; only the LogManager target differs.
        LogManager.instance()
            .reportLog(message!!, logChannel, logLevel, extra = extraMap)
    }

    @ReactMethod
    fun logToFirebase(event: String?) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(reactApplicationContext)
        // A null event throws; the event is logged without parameters.
        firebaseAnalytics.logEvent(event!!, null)
    }
}
