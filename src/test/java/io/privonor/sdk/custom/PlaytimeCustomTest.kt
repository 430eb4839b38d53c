/*
 * Robolectric tests of how PlaytimeCustom gates its calls. Before any acceptance every request
 * fails. Accepting usage permission alone initialises it but leaves face verification blocked by
 * the terms. Accepting the terms unlocks partner apps, rewards, payout and face verification.
 * recorder proxies write each listener call as a string into calls, so every test compares exact
 * call sequences.
 */
package io.privonor.sdk.custom

import android.app.Activity
import android.content.pm.PackageInfo
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.privonor.sdk.PlaytimeNotInitializedException
import io.privonor.sdk.PlaytimeParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.recorder

@RunWith(RobolectricTestRunner::class)
class PlaytimeCustomTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and call
     * list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    private fun recorded(call: () -> Unit): List<String> {
        // Cleared first so the returned list holds only the calls made by this block.
        calls.clear()
        call()
        return calls.toList()
    }

    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

    @Test
    fun everyRequestReportsNotInitialisedBeforeAcceptance() {
        // This method throws instead of reporting through a listener.
        assertThrows(PlaytimeNotInitializedException::class.java) { PlaytimeCustom.showUsagePermissionScreen(activity) }
        // The expected text uses the exception's toString, the same way recorder formats
        // arguments.
        val notInitialised = "onError[${PlaytimeNotInitializedException()}]"
        // All eight request overloads, with or without a layout or params, report the same
        // onError.
        assertEquals(List(8) { notInitialised }, recorded {
            PlaytimeCustom.requestPartnerApps(activity, null, recorder(calls))
            PlaytimeCustom.requestPartnerApps(activity, null, null, recorder(calls))
            PlaytimeCustom.requestInstalledPartnerApps(activity, recorder(calls))
            PlaytimeCustom.requestInstalledPartnerApps(activity, null, recorder(calls))
            PlaytimeCustom.requestRewards(activity, recorder(calls))
            PlaytimeCustom.requestRewards(activity, null, recorder(calls))
            PlaytimeCustom.doPayout(activity, recorder(calls))
            PlaytimeCustom.doPayout(activity, null, recorder(calls))
        })
        // The face-verification calls report onNotInitialized instead of onError.
        assertEquals(listOf("onNotInitialized", "onNotInitialized"), recorded {
            PlaytimeCustom.faceVerification(activity, recorder(calls))
            PlaytimeCustom.faceVerificationStatus(activity, recorder(calls))
        })
    }

    @Test
    fun usagePermissionInitialisesButFaceVerificationNeedsTheTos() {
        // Accepting usage permission reports initialisation before the call returns.
        assertEquals(listOf("onInitialisationFinished"), recorded {
            PlaytimeCustom.setUsagePermissionAccepted(activity, recorder(calls))
        })
        PlaytimeCustom.showUsagePermissionScreen(activity)
        // The screen opens the system usage-access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Nothing is installed yet, so installed partner apps resolve empty, and both face calls
        // report that the terms are not accepted.
        assertEquals(listOf("onSuccess[[]]", "onTosIsNotAccepted", "onTosIsNotAccepted"), recorded {
            PlaytimeCustom.requestInstalledPartnerApps(activity, recorder(calls))
            PlaytimeCustom.faceVerification(activity, recorder(calls))
            PlaytimeCustom.faceVerificationStatus(activity, recorder(calls))
        })
    }

    @Test
    fun partnerAppsRewardsAndPayoutFollowWhatIsInstalled() {
        assertEquals(listOf("onInitialisationFinished"), recorded {
            PlaytimeCustom.setTosAccepted(activity, recorder(calls))
        })
        // Farm and racer are installed; puzzle is not.
        install("io.privonor.partner.farm")
        install("io.privonor.partner.racer")
        val puzzle = PlaytimeCampaign("io.privonor.partner.puzzle", "Puzzle Quest", 150)
        val farm = PlaytimeCampaign("io.privonor.partner.farm", "Farm Days", 300)
        val racer = PlaytimeCampaign("io.privonor.partner.racer", "Street Racer", 500)
        val layout = FrameLayout(activity)
        // Partner apps lists only the campaign that is not installed, puzzle, while installed apps
        // and rewards list farm and racer. The first payout pays their sum, 300 + 500 = 800. A
        // second payout then gets 0 and rewards come back empty.
        assertEquals(listOf("onSuccess[[$puzzle]]", "onSuccess[[$puzzle]]", "onSuccess[[$farm, $racer]]",
            "onSuccess[[$farm, $racer]]", "onSuccess[[$farm, $racer]]", "onSuccess[800]", "onSuccess[0]", "onSuccess[[]]"), recorded {
            PlaytimeCustom.requestPartnerApps(activity, layout, recorder(calls))
            PlaytimeCustom.requestPartnerApps(activity, null, PlaytimeParams.EMPTY, recorder(calls))
            PlaytimeCustom.requestInstalledPartnerApps(activity, recorder(calls))
            PlaytimeCustom.requestInstalledPartnerApps(activity, PlaytimeParams.EMPTY, recorder(calls))
            PlaytimeCustom.requestRewards(activity, recorder(calls))
            PlaytimeCustom.doPayout(activity, recorder(calls))
            PlaytimeCustom.doPayout(activity, null, recorder(calls))
            PlaytimeCustom.requestRewards(activity, null, recorder(calls))
        })
        // When a layout is passed, the partner list is also drawn into it: a LinearLayout whose
        // first TextView shows the name and the amount.
        assertEquals("Puzzle Quest +150", ((layout.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text)
    }

    @Test
    fun faceVerificationGoesToPendingReview() {
        // Accepting the terms through the overload that takes null params.
        PlaytimeCustom.setTosAccepted(activity, null, recorder(calls))
        // Status reads not verified until faceVerification runs, which moves it straight to
        // pending review.
        assertEquals(listOf("onNotVerified", "onPendingReview", "onPendingReview"), recorded {
            PlaytimeCustom.faceVerificationStatus(activity, recorder(calls))
            PlaytimeCustom.faceVerification(activity, recorder(calls))
            PlaytimeCustom.faceVerificationStatus(activity, recorder(calls))
        })
    }
}
