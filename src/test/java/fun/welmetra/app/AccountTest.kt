package `fun`.welmetra.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import `fun`.welmetra.app.data.local.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the dashboard's six buttons do not scroll
class AccountTest {
    private val user = newKeyPair()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { signedInWithWallet(user) }

    /** Gives the preset 0.5 SOL through the wallet, then returns to the explore tab; returns the signature. */
    private fun donate(title: String): String {
        publishedCampaign(title)
        compose.openCampaign(title)
        compose.click("DONATE")
        compose.waitForText("SOL Donation Verified!")
        compose.click("DONE")
        compose.pressBack()
        return compose.activity.vm.state.value.lastVerifiedTxSignature!!
    }

    @Test
    fun historyListsADonation() {
        val sig = donate("History gift")
        compose.openDashboard("Transactions")
        compose.waitForText("donation: History gift")
        compose.waitForText(sig)
    }

    @Test
    fun notificationsListTheDonationsConfirmationAndMarkItRead() {
        donate("Noted gift")
        compose.openDashboard("Notifications")
        compose.waitForText("Donation confirmed", substring = true)
        compose.click("Unread – tap to mark read")
        compose.waitForText("Read")
        assertEquals(1, TestBackend.server.notifications.first { it["wallet"] == walletOf(user) && it["title"] == "Donation confirmed" }["is_read"])
    }

    @Test
    fun savedNameAndCallSwitchShowAfterReopeningAndBlockingIsRecorded() {
        compose.openDashboard("Settings")
        compose.onNode(hasSetTextAction() and hasText("Display Name", substring = true)).performTextClearance()
        compose.type("Display Name", "Ada")
        compose.onNode(isToggleable()).performClick()
        compose.click("Save Settings")
        compose.waitUntil(10_000) { TestBackend.server.users[walletOf(user)]!!["display_name"] == "Ada" }
        compose.type("Wallet address or username to block", "BadCaller111")
        compose.click("Block User")
        compose.waitUntil(10_000) { TestBackend.server.blocks[walletOf(user)] == setOf("BadCaller111") }
        compose.pressBack()
        compose.click("Settings")
        compose.waitForText("Ada")
        compose.onNode(isToggleable()).assertIsOff()
        assertEquals(false, TestBackend.server.users[walletOf(user)]!!["calls_enabled"])
    }

    @Test
    fun logoutReturnsToConnectWalletAndForgetsTheSession() {
        compose.openDashboard("Settings")
        compose.click("Logout Session")
        compose.waitForText("Connect Wallet")
        // What a restart reads to decide whether to skip sign-in.
        assertNull(SessionStore(ApplicationProvider.getApplicationContext()).getToken())
        assertNull(compose.activity.vm.state.value.walletPublicKey)
    }

    @Test
    fun privacyAndTermsAcknowledgeGoesBack() {
        compose.openDashboard("Privacy & Terms")
        compose.click("Acknowledge")
        compose.waitForText("Dashboard")
    }
}
