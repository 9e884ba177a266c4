package `fun`.welmetra.app

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import `fun`.welmetra.app.data.model.CreateUpdateRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CampaignBrowsingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { savedSession(newKeyPair()) }

    @Test
    fun aSavedSessionStartsOnHomeWithTheSeededCampaignsAndStats() {
        compose.waitForText("Surgery for Lena")
        val active = TestBackend.server.campaigns.values.count { it["status"] == "published" }
        compose.waitForText("$active active campaigns", substring = true)
        compose.waitForText("SOL ≈ $150.00")
    }

    @Test
    fun exploreNarrowsTheListToTheChosenCategory() {
        compose.waitForText("Wallet:", substring = true)
        compose.onNodeWithContentDescription("explore").performClick()
        compose.waitForText("Surgery for Lena")
        compose.click("Animals")
        compose.waitForNoText("Surgery for Lena")
        compose.waitForText("Shelter roof repair")
    }

    @Test
    fun detailShowsProgressAndUpdatesAndRefreshReloads() {
        val (id, ownerToken) = publishedCampaign("Clean water well")
        compose.openCampaign("Clean water well")
        compose.scrollTo("of goal 4.0000")
        compose.waitForText("Raised SOL 0.0000 of goal 4.0000", substring = true)
        runBlocking { TestBackend.api(ownerToken).postUpdate(id, CreateUpdateRequest("Drilling began", "The rig arrived.")) }
        compose.scrollTo("Refresh Progress")
        compose.click("Refresh Progress")
        compose.waitUntil(10_000) { compose.activity.vm.state.value.selectedCampaign?.updates?.any { it.title == "Drilling began" } == true }
        compose.scrollTo("Drilling began")
        compose.waitForText("Drilling began")
    }

    @Test
    fun shareSendsTheCampaignThroughTheSystemChooser() {
        publishedCampaign("Shared campaign")
        compose.openCampaign("Shared campaign")
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Education")))[0].performScrollTo().performClick()
        val sent = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Shared campaign"))
    }

    @Test
    fun reportWithAReasonIsRecordedAndABlankOneIsRefusedOnScreen() {
        val (id, _) = publishedCampaign("Reported campaign")
        compose.openCampaign("Reported campaign")
        compose.onNodeWithContentDescription("Report").performClick()
        compose.click("Submit")
        compose.waitForText("Report campaign")
        val reports = { TestBackend.server.reports.filter { (it["target_id"] as Double).toLong() == id } }
        assertTrue(reports().isEmpty())
        compose.type("Reason", "Looks like a scam")
        compose.click("Submit")
        compose.waitUntil(10_000) { reports().any { it["reason"] == "Looks like a scam" } }
    }

    @Test
    fun linksThatNoAppOpensLeaveTheDetailOnScreen() {
        val (id, _) = publishedCampaign("Linked campaign")
        TestBackend.server.campaigns[id]!!.putAll(mapOf("youtube_url" to "youtu.be/abc", "location_text" to "Main St 5", "location_maps_url" to "maps.example/main-st"))
        shadowOf(compose.activity.application).checkActivities(true)
        compose.openCampaign("Linked campaign")
        compose.scrollTo("Main St 5")
        compose.click("Main St 5")
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        compose.scrollTo("Watch Video")
        compose.click("Watch Video")
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast())
    }
}
