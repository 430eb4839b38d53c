/*
 * Robolectric tests that build the package's modules on a context with a resumed activity, then
 * call them the way JS would. Results of promise methods are read through JsPromise, results of
 * callback methods through a Callback that captures its one argument, and side effects through
 * ShadowLog tags. The default-value assertions rely on Robolectric giving each test a fresh
 * application with empty preferences.
 */
package de.miralor.applike.rsmodule

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.JsPromise
import testing.logs

@RunWith(RobolectricTestRunner::class)
class ALNativePackageTest {
    private lateinit var context: ReactApplicationContext
    private lateinit var prefs: ALNativeSharedPreferences
    private lateinit var logger: ALNativeLogger
    private lateinit var tapjoy: ALNativeTapjoyIntegration
    private lateinit var events: RNEventModule

    @Before
    fun setUp() {
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        // Resuming with an activity gives the context a current activity. refreshLoggerConfig and
        // startTapjoySDK behave differently without one, as later tests show.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val modules = ALNativePackage().createNativeModules(context)
        // Checks both names and order, because the casts below pick modules by index.
        assertEquals(
            listOf("ALNativeLogger", "ALNativeSharedPreferences", "ALNativeTapjoyIntegration", "RNEventModule"),
            modules.map { it.name })
        prefs = modules[1] as ALNativeSharedPreferences
        logger = modules[0] as ALNativeLogger
        tapjoy = modules[2] as ALNativeTapjoyIntegration
        events = modules[3] as RNEventModule
    }

    /**
     * await blocks up to five seconds, so this also works for methods that settle on another
     * thread. A rejected promise gives a null value here, so rejections are checked through code
     * instead.
     */
    private fun resolved(call: (JsPromise) -> Unit) = JsPromise().also(call).await().value

    /**
     * Expects the callback to run before the call returns. If it runs later, received is still
     * null and !! throws. single fails unless exactly one argument arrived.
     */
    private fun calledBack(call: (Callback) -> Unit): Any? {
        var received: List<Any?>? = null
        call(Callback { args -> received = args.toList() })
        return received!!.single()
    }

    @Test
    fun keyValuesRoundTripAndMissingKeysGiveDefaults() {
        // Missing keys give null for strings and false for booleans, while the bundle version
        // falls back to "0".
        assertEquals(null, resolved { prefs.getString("token", it) })
        assertEquals(null, calledBack { prefs.getValue("token", it) })
        assertEquals(false, resolved { prefs.getBoolean("flag", it) })
        assertEquals("0", resolved { prefs.getBundleVersion(it) })
        // The token written here is read back through both getString and getValue, and the bundle
        // version through getBundleVersion, so both methods read the same key.
        prefs.setValue("token", "tok")
        prefs.setValue("bundleVersion", "7.1")
        prefs.setBoolean("flag", true)
        assertEquals("tok", resolved { prefs.getString("token", it) })
        assertEquals("tok", calledBack { prefs.getValue("token", it) })
        assertEquals(true, resolved { prefs.getBoolean("flag", it) })
        assertEquals("7.1", resolved { prefs.getBundleVersion(it) })
    }

    @Test
    fun userProfileRoundTripsAfterItsDefaults() {
        // Defaults differ by field: the user id is null, name, birth date and gender are empty
        // strings, and logged-in is false.
        assertEquals(listOf(null, "", "", "", false), listOf(
            resolved { prefs.getUserId(it) }, resolved { prefs.getUserName(it) },
            resolved { prefs.getUserDateOfBirth(it) }, resolved { prefs.getUserGender(it) },
            resolved { prefs.isLoggedIn(it) }))
        prefs.setUserId("u-1")
        prefs.setUserName("Ada")
        prefs.setUserDateOfBirth("1990-01-02")
        prefs.setUserGender("f")
        prefs.setLoggedIn()
        assertEquals(listOf("u-1", "Ada", "1990-01-02", "f", true), listOf(
            resolved { prefs.getUserId(it) }, resolved { prefs.getUserName(it) },
            resolved { prefs.getUserDateOfBirth(it) }, resolved { prefs.getUserGender(it) },
            resolved { prefs.isLoggedIn(it) }))
    }

    @Test
    fun ratingStateAndTimestamps() {
        assertEquals(false, calledBack { prefs.getShowRatingDialog(it) })
        prefs.setShowRatingDialog(true)
        assertEquals(true, calledBack { prefs.getShowRatingDialog(it) })
        prefs.setShowRatingDialogTimestamp("1700000000")
        assertEquals("1700000000", resolved { prefs.getShowRatingDialogTimestamp(it) })
        // After removal the timestamp reads null, not an empty string.
        prefs.removeShowRatingDialogTimestamp()
        assertEquals(null, resolved { prefs.getShowRatingDialogTimestamp(it) })
        // Each call adds one and returns the new count: 1, then 2, and the getter then reads 2.
        assertEquals(1, resolved { prefs.setShowRatingCount(it) })
        assertEquals(2, resolved { prefs.setShowRatingCount(it) })
        assertEquals(2, resolved { prefs.getShowRatingCount(it) })
        assertEquals(false, calledBack { prefs.getUserGotUsageRatingRequest(it) })
        assertEquals(false, resolved { prefs.getUserHasRated(it) })
        prefs.setUserGotUsageRatingRequest()
        prefs.setUserHasRated()
        assertEquals(true, calledBack { prefs.getUserGotUsageRatingRequest(it) })
        assertEquals(true, resolved { prefs.getUserHasRated(it) })
        // Both values round-trip exactly because 1234.5 and 99 are exactly representable as Float.
        prefs.setSmsTimeStamp(1234.5f)
        prefs.setFirstLoginTimeStamp(99f)
        assertEquals(1234.5f, resolved { prefs.getSmsTimeStamp(it) })
        assertEquals(99f, resolved { prefs.getFirstLoginTimeStamp(it) })
    }

    @Test
    fun legacyFileIsReadAndClearedApartFromAppPrefs() {
        // Written with commit, which is synchronous, into a second file that uses the same key as
        // the app file, so the test can show the two stay independent.
        context.getSharedPreferences("wit_player_shared_preferences", Activity.MODE_PRIVATE)
            .edit().putString("token", "old").commit()
        prefs.setValue("token", "new")
        assertEquals("old", calledBack { prefs.getLegacyValue("token", it) })
        // Clearing empties only the legacy file; the app file's token is still "new".
        prefs.clearLegacyValues()
        assertEquals(null, calledBack { prefs.getLegacyValue("token", it) })
        assertEquals("new", calledBack { prefs.getValue("token", it) })
    }

    @Test
    fun partnerAppIsInstalledOnlyWhenThePackageManagerHasIt() {
        // The shadow package manager decides what the module sees; a package it does not hold
        // gives false.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.partner.app" })
        assertEquals(true, calledBack { prefs.isPartnerAppInstalled("com.partner.app", it) })
        assertEquals(false, calledBack { prefs.isPartnerAppInstalled("com.other.app", it) })
    }

    @Test
    fun walletUpdateEventReachesJs() {
        events.sendWalletUpdateEvent()
        // In this environment an event sent to JS shows up as a ReactNativeJS log line with its
        // name and payload, here null.
        assertEquals(listOf("update_wallet_event null"), logs("ReactNativeJS"))
    }

    @Test
    fun refreshLoggerConfigConfiguresFromAppPrefsOnlyWithAnActivity() {
        prefs.setAdvertisingId("ad-1")
        prefs.setUserId("u-1")
        prefs.setValue("token", "tok")
        prefs.setValue("bundleVersion", "7.1")
        // This context has no resumed activity, so no config line is logged.
        ALNativeLogger(ReactApplicationContext(context.baseContext)).refreshLoggerConfig()
        assertEquals(emptyList<String>(), logs("RemoteLogger"))
        logger.refreshLoggerConfig()
        // With an activity, exactly one config line is logged, built from the stored advertising
        // id, bundle version, user id and token, with sandbox off.
        val config = logs("RemoteLogger").single()
        listOf("advertisingId=ad-1", "appVersion=7.1", "username=u-1", "accessToken=tok", "useSandbox=false")
            .forEach { assertTrue(config, it in config) }
    }

    @Test
    fun reportsLogStringFieldsAtTheParsedLevelAndFallBackToGeneralInfo() {
        prefs.setUserId("u-1")
        logger.refreshLoggerConfig()
        // Cleared so that only the four report lines below are compared.
        ShadowLog.clear()
        val fields = WritableNativeMap().apply { putString("a", "x"); putInt("b", 2) }
        // reportLog appends the stored user id and reportAnonymousLog does not. The channel
        // matches regardless of case, and an unknown channel or level falls back to GENERAL and
        // INFO. Only the string field a appears in the line; the int field b does not.
        logger.reportLog("named", "general", "warn", fields)
        logger.reportAnonymousLog("anonymous", "GENERAL", "error", fields)
        logger.reportAnonymousLog("bad channel", "billing", "error", fields)
        logger.reportAnonymousLog("bad level", "general", "loud", fields)
        assertEquals(
            listOf(
                Log.WARN to "[GENERAL] named {a=x} user=u-1",
                Log.ERROR to "[GENERAL] anonymous {a=x}",
                Log.INFO to "[GENERAL] bad channel {a=x}",
                Log.INFO to "[GENERAL] bad level {a=x}"),
            ShadowLog.getLogsForTag("RemoteLogger").map { it.type to it.msg })
    }

    @Test
    fun logToFirebaseLogsTheEvent() {
        logger.logToFirebase("app_open")
        // Only the end is checked, so any prefix the logger adds is allowed.
        assertTrue(logs("FirebaseAnalytics").single().endsWith("event app_open null"))
    }

    @Test
    fun tapjoyRejectsWithoutUserOrActivityOrConnection() {
        // A blank user id rejects at once with code "0".
        assertEquals("0", JsPromise().also { tapjoy.startTapjoySDK("key", " ", it) }.code)
        val noActivity = ALNativeTapjoyIntegration(ReactApplicationContext(context.baseContext))
        // With no current activity, start rejects with code "1".
        assertEquals("1", JsPromise().also { noActivity.startTapjoySDK("key", "u-1", it) }.code)
        // Started with an empty key and not awaited. The offerwall request that follows then
        // rejects with code "1".
        tapjoy.startTapjoySDK("", "u-1", JsPromise())
        val offerwall = JsPromise().also { tapjoy.requestTapjoyOfferwall("offerwall", it) }
        // Idling the main looper runs the posted work that settles the offerwall promise.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", offerwall.await().code)
    }

    @Test
    fun tapjoyConnectsThenRequestsAndShowsTheOfferwall() {
        // Start resolves with no value and no code. The offerwall then goes through connect,
        // request and show in that order, which shows up as RNTapjoyOfferwall log lines.
        val started = JsPromise().also { tapjoy.startTapjoySDK("key", "u-1", it) }.await()
        assertEquals(null to null, started.code to started.value)
        val offerwall = JsPromise().also { tapjoy.requestTapjoyOfferwall("offerwall", it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, offerwall.await().code)
        assertEquals(
            listOf("onConnectSuccess()", "onRequestSuccess()", "onContentShow()"),
            logs("RNTapjoyOfferwall"))
    }
}
