/*
 * Robolectric tests of ReactBelriZaModule as JS drives it. Each promise method is awaited through
 * JsPromise. What the SDK does is checked through BelriZaSdk log lines, and events sent to JS
 * appear under ReactNativeJS. The module helper initializes with fixed settings and a launch
 * activity, and most tests start from it. The uninitialised cases expect every call to reject with
 * EUNSPECIFIED.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import io.belriza.FutureCache
import io.belriza.SdkExecutor
import io.belriza.database.DatabaseInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testing.JsPromise
import testing.awaitLog
import testing.logs
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ReactBelriZaModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)

    /**
     * The optional link becomes the launch intent's data, which is where retargeting parameters
     * are read from.
     */
    private fun activity(link: String? = null): Activity =
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup().get()

    private fun module(activity: Activity? = activity(), disableInAppPurchaseTracking: Boolean = false) =
        ReactBelriZaModule(context).also {
            val started = JsPromise().also { p ->
                it.initialize(activity, context, "app-token", "staging", "secret", 90.7, 0.0, -2.0, 1.0, "custom-1",
                    disableInAppPurchaseTracking, p)
            }.await()
            assertEquals(null, started.code)
        }

    /**
     * Asserts that the promise resolved, then returns its value.
     */
    private fun resolved(call: (JsPromise) -> Unit) = JsPromise().also(call).await().also { assertEquals(null, it.code) }.value

    @Suppress("UNCHECKED_CAST")
    private fun map(value: Any?) = (value as WritableNativeMap).toHashMap() as Map<String, Any?>

    private fun everyCallRejectsUninitialised(module: ReactBelriZaModule) {
        // Every promise method of the module. Each must reject when the SDK is not running.
        val calls: List<(JsPromise) -> Unit> = listOf(
            { module.getUserId2(it) }, { module.getAttribution2(it) }, { module.getRetargetingParameters2(it) },
            { module.getPreliminaryRetargetingParameters2(it) }, { module.getTestGroupId2(it) },
            { module.getAdvertiserIdInfo2(it) }, { module.createAffiliateLink2("c", it) },
            { module.publishUserEvent("e", WritableNativeMap(), 1.0, null, null, it) },
            { module.forwardAdImpression("banner", "u", null, null, null, null, null, null, 0.0, null, it) },
            { module.integrateWithIronSource(true, null, it) }, { module.setCustomUserId2("u", it) },
            { module.setFirebaseAppInstanceId2("f", it) }, { module.setAutomaticInAppPurchaseTracking2(true, it) })
        calls.forEach { assertEquals("EUNSPECIFIED", JsPromise().also(it).await().code) }
    }

    @Test
    fun everyCallRejectsBeforeInitializeAndAfterShutdown() {
        // Both a module that was never initialized and one shut down after initializing reject
        // every call, and the shutdown is logged.
        everyCallRejectsUninitialised(ReactBelriZaModule(context))
        val module = module()
        module.shutdown()
        everyCallRejectsUninitialised(module)
        assertTrue(logs("BelriZaSdk").contains("shut down"))
    }

    @Test
    fun initializeFromActivityOrApplicationAndRejectsWithNeither() {
        val fromApp = ReactBelriZaModule(context)
        // With no activity, the context passed in is enough to start.
        resolved { fromApp.initialize(null, context, "t", null, null, 0.0, 0.0, -2.0, -1.0, null, false, it) }
        assertNotNull(resolved { fromApp.getUserId2(it) })
        val neither = ReactBelriZaModule(context)
        // With neither an activity nor a context, initialize rejects and the module stays
        // uninitialised.
        val rejected = JsPromise().also { neither.initialize(null, null, "t", null, null, 0.0, 0.0, -2.0, -1.0, null, false, it) }
        assertEquals("EUNSPECIFIED", rejected.await().code)
        assertEquals("EUNSPECIFIED", JsPromise().also { neither.getUserId2(it) }.await().code)
    }

    @Test
    fun initializePassesItsSettingsWithInAppPurchaseTrackingNegated() {
        module(disableInAppPurchaseTracking = true)
        // The started line shows inactivityTimeFrame=90 for the 90.7 passed in, so the value ends
        // up as a whole number. Automatic tracking is false because tracking was disabled.
        val started = logs("BelriZaSdk").single { it.startsWith("started") }
        listOf("trackingId=staging", "inactivityTimeFrame=90", "firebaseIntegration=true", "customUserId=custom-1",
            "automaticInAppPurchaseTracking=false", "platformType=REACT_NATIVE")
            .forEach { assertTrue(started, it in started) }
        // The secret and the other arguments named here never appear in the started line.
        assertTrue(started, "reAttributionTimeFrame" !in started && "reFetch" !in started && "secret" !in started)
    }

    @Test
    fun userIdIsTheSameOnEveryCallAndAfterANewInitialize() {
        val first = module()
        val id = resolved { first.getUserId2(it) } as String
        assertEquals(id, resolved { first.getUserId2(it) })
        first.shutdown()
        // The id survives shutdown and a fresh module's initialize.
        assertEquals(id, resolved { module().getUserId2(it) })
    }

    @Test
    fun futureCacheStartsOneFutureForConcurrentFirstCalls() {
        val cache = FutureCache()
        val database = DatabaseInterface(app)
        val pool = Executors.newFixedThreadPool(8)
        // Eight threads ask for the future at the same moment; all must receive the very same
        // object.
        val futures = pool.invokeAll(List(8) { Callable { cache.loadFuture(app, SdkExecutor(), database) } }).map { it.get() }
        pool.shutdown()
        futures.forEach { assertSame(futures[0], it) }
    }

    @Test
    fun attributionIsOrganicForTheUserAndSentAsAnEvent() {
        val module = module()
        val id = resolved { module.getUserId2(it) }
        // With no referral, attribution carries the user's id and no recruiter.
        val attribution = map(resolved { module.getAttribution2(it) })
        assertEquals(id, attribution["userId"])
        assertEquals(null, attribution["recruiter"])
        // awaitLog polls because the event may arrive after the promise resolves.
        assertTrue(awaitLog("ReactNativeJS", "belriZaAttribution").contains("userId=$id"))
    }

    @Test
    fun retargetingComesFromTheLaunchLinkAndIsValidatedLater() {
        // The link's query parameters become the retargeting parameters, and promotion is also
        // copied to the top level.
        val module = module(activity("https://app.example/open?promotion=spring&ref=42"))
        val params = map(resolved { module.getRetargetingParameters2(it) })
        assertEquals("spring", params["promotion"])
        assertEquals(mapOf("promotion" to "spring", "ref" to "42"), map(params["parameters"]))
        val preliminary = map(resolved { module.getPreliminaryRetargetingParameters2(it) })
        // The validated event is matched by the callbackId from the preliminary result. The
        // closing brace in the search text anchors the end of the id.
        val validated = awaitLog("ReactNativeJS", "callbackId=${preliminary["callbackId"]}}")
        assertTrue(validated, validated.startsWith("belriZaPreliminaryRetargetingParametersValidated"))
        assertTrue(validated, "valid=true" in validated)
        assertTrue(logs("ReactNativeJS").any { it.startsWith("belriZaRetargetingParameters {") })
    }

    @Test
    fun noLaunchLinkGivesNoRetargetingParameters() {
        val module = module()
        // With no link, both retargeting calls resolve null and no retargeting event is sent.
        assertEquals(null, resolved { module.getRetargetingParameters2(it) })
        assertEquals(null, resolved { module.getPreliminaryRetargetingParameters2(it) })
        assertTrue(logs("ReactNativeJS").none { "Retargeting" in it })
    }

    @Test
    fun userEventsAndAdImpressionsAreForwarded() {
        val module = module()
        val dimensions = WritableNativeMap().apply { putString("level", "3") }
        // With a currency, the value becomes both the named measure and a money value. Without a
        // currency, only the named measure is kept.
        resolved { module.publishUserEvent("level_up", dimensions, 2.0, "count", "EUR", it) }
        resolved { module.publishUserEvent("watch", WritableNativeMap(), 1.5, "seconds", null, it) }
        // A known format is mapped, rewarded to Rewarded, and carries money revenue. An unknown
        // format is kept as given and, with no currency, has no revenue. A null format rejects.
        assertEquals(null, resolved { module.forwardAdImpression("rewarded", "unit", "net", null, null, null, null, null, 0.02, "USD", it) })
        resolved { module.forwardAdImpression("custom_format", "unit", null, null, null, null, null, null, 9.0, null, it) }
        assertEquals("EUNSPECIFIED", JsPromise().also {
            module.forwardAdImpression(null, "unit", null, null, null, null, null, null, 0.0, null, it)
        }.await().code)
        assertEquals(listOf(
            "event UserEvent(level_up, dimensions={level=3}, measures={count=2.0, value=Money(amount=2.0, currency=EUR)})",
            "event UserEvent(watch, dimensions={}, measures={seconds=1.5})",
            "impression AdImpression{format=Rewarded, adUnitId=unit, revenue=Money(amount=0.02, currency=USD), network=net, placement=null, testGroup=null, segmentName=null, instanceName=null, bundleId=null}",
            "impression AdImpression{format=custom_format, adUnitId=unit, network=null, placement=null, testGroup=null, segmentName=null, instanceName=null, bundleId=null}"),
            logs("BelriZaSdk").filter { it.startsWith("event") || it.startsWith("impression") })
    }

    @Test
    fun linksIdsAndSettingsResolve() {
        val module = module()
        val id = resolved { module.getUserId2(it) } as String
        // The link is built from the app token and the code.
        assertEquals("belriza://affiliate/app-token?code=friend-7", resolved { module.createAffiliateLink2("friend-7", it) })
        assertEquals(setOf("advertiserId", "isLimitedAdTracking"), map(resolved { module.getAdvertiserIdInfo2(it) }).keys)
        // The test group id is the same on repeated calls.
        assertEquals(resolved { module.getTestGroupId2(it) }, resolved { module.getTestGroupId2(it) })
        // Cleared so that only the setting changes below are compared.
        ShadowLog.clear()
        // false with a link records the link. true with no link records the user-id source
        // instead. Both resolve null.
        assertEquals(null, resolved { module.integrateWithIronSource(false, "https://iron.example/x", it) })
        assertEquals(null, resolved { module.integrateWithIronSource(true, null, it) })
        resolved { module.setCustomUserId2("custom-2", it) }
        resolved { module.setFirebaseAppInstanceId2("fb-1", it) }
        resolved { module.setAutomaticInAppPurchaseTracking2(false, it) }
        // Each setter writes one log line, in the order the setters were called.
        assertEquals(listOf("ironSourceLink = https://iron.example/x", "ironSourceUserIdSource = BelriZa",
            "customUserId = custom-2", "firebaseAppInstanceId = fb-1", "automaticInAppPurchaseTracking = false"),
            logs("BelriZaSdk"))
        assertNotNull(id)
    }
}
