package `fun`.welmetra.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CreatorTest {
    private val creator = newKeyPair()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { signedInWithWallet(creator) }

    private fun openMyCampaigns(title: String) {
        compose.openDashboard("My Campaigns")
        compose.waitForText(title)
    }

    @Test
    fun creatingPaysTheFeeThroughTheWalletAndListsTheCampaignAndAnEmptyTitleIsRefused() {
        compose.waitForText("Wallet:", substring = true)
        compose.onNodeWithContentDescription("create_campaign").performClick()
        compose.enabled("Submit Draft").performScrollTo().performClick()
        compose.waitForText("Title is required.")
        compose.type("Title", "School roof")
        compose.type("Goal", "3")
        compose.enabled("Submit Draft").performScrollTo().performClick()
        compose.waitForNoText("Submit Draft")
        compose.waitForText("School roof")
        val mine = TestBackend.server.campaigns.values.filter { it["owner_wallet"] == walletOf(creator) }
        assertEquals(listOf("School roof"), mine.map { it["title"] })
        assertEquals(true, mine.single()["publishing_fee_paid"])
        assertTrue(TestBackend.server.transactions.any { it["wallet"] == walletOf(creator) && it["tx_kind"] == "publishing_fee" })
    }

    @Test
    fun editingTheTitleShowsTheNewTitle() {
        publishedCampaign("Old title", creator)
        openMyCampaigns("Old title")
        compose.click("Edit")
        compose.waitForText("Save Changes")
        compose.onNode(hasSetTextAction() and hasText("Title", substring = true)).performTextClearance()
        compose.type("Title", "New title")
        compose.click("Save Changes")
        compose.waitForText("New title")
        compose.waitForNoText("Old title")
    }

    @Test
    fun postingAnUpdateListsIt() {
        publishedCampaign("Updated campaign", creator)
        openMyCampaigns("Updated campaign")
        compose.click("Update")
        compose.type("Update title", "Week one")
        compose.type("What happened", "Bought bricks.")
        compose.click("Post Update")
        compose.waitForText("Bought bricks.")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the dashboard's six buttons do not scroll
    fun eachDashboardActionOpensItsScreen() {
        compose.waitForText("Wallet:", substring = true)
        compose.onNodeWithContentDescription("dashboard").performClick()
        listOf("Create Campaign" to "Submit Draft", "My Campaigns" to "My Campaigns", "Transactions" to "Transaction History",
            "Notifications" to "Notifications", "Settings" to "Display Name", "Privacy & Terms" to "Acknowledge").forEach { (action, marker) ->
            compose.click(action)
            compose.waitForNoText("Dashboard")
            compose.waitForText(marker, substring = true)
            compose.pressBack()
            compose.waitForText("Dashboard")
        }
    }
}
