package `fun`.welmetra.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import `fun`.welmetra.app.wallet.Base58Codec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DonationTest {
    private val donor = newKeyPair()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { signedInWithWallet(donor) }

    private fun raised(id: Long) = TestBackend.server.campaigns[id]!!["raised_sol"] as Double

    private fun donationsTo(id: Long) = TestBackend.server.transactions.filter { it["campaign_id"] == id && it["tx_kind"] == "donation" }

    @Test
    fun walletDonationEndsOnTheConfirmationWithTheRecordedSignature() {
        val (id, _) = publishedCampaign("Wallet gift")
        compose.openCampaign("Wallet gift")
        compose.click("DONATE")
        compose.waitForText("SOL Donation Verified!")
        val sig = compose.activity.vm.state.value.lastVerifiedTxSignature!!
        compose.waitForText(sig)
        assertTrue(TestBackend.server.ledger.containsKey(sig))
        assertEquals(0.5, raised(id), 1e-9)
        assertEquals(listOf(sig to walletOf(donor)), donationsTo(id).map { it["tx_signature"] to it["wallet"] })
        compose.click("DONE")
        compose.scrollTo("Recent Donations")
        compose.waitForText("0.5 SOL")
    }

    @Test
    fun privateKeyDonationOfACustomAmountEndsOnTheConfirmationAndAMalformedKeyRecordsNothing() {
        val (id, _) = publishedCampaign("Key gift")
        compose.openCampaign("Key gift")
        compose.click("Private Key")
        compose.type("Private key", "abc")
        compose.click("Donate")
        compose.waitForText("Invalid Solana private key length", substring = true)
        assertEquals(0.0, raised(id), 0.0)
        compose.scrollTo("Custom amount (SOL)")
        compose.onNode(hasSetTextAction() and hasText("Custom amount (SOL)", substring = true)).performTextClearance()
        compose.type("Custom amount (SOL)", "0.25")
        compose.click("Private Key")
        compose.waitForText("Confirm 0.2500 SOL Donation")
        compose.type("Private key", Base58Codec.encode(Random.nextBytes(32)))
        compose.click("Donate")
        compose.waitForText("SOL Donation Verified!")
        val sig = compose.activity.vm.state.value.lastVerifiedTxSignature!!
        compose.waitForText(sig)
        assertEquals(0.25, raised(id), 1e-9)
        assertEquals(listOf(sig), donationsTo(id).map { it["tx_signature"] })
    }
}
