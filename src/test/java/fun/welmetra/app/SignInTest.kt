package `fun`.welmetra.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solana.mobilewalletadapter.clientlib.LocalWallet
import `fun`.welmetra.app.data.local.SessionStore
import `fun`.welmetra.app.wallet.Base58Codec
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { store().setOnboardingDone() }

    private fun store() = SessionStore(ApplicationProvider.getApplicationContext())

    @Test
    fun walletSignInReachesHomeAfterNoWalletAndDeclined() {
        compose.click("Phantom")
        LocalWallet.keyPair = null
        compose.click("Open Wallet & Sign")
        compose.waitForText("No compatible mobile wallet app found", substring = true)
        val kp = LocalWallet.install()
        LocalWallet.approve = false
        compose.click("Open Wallet & Sign")
        compose.waitForText("Request declined by the wallet.")
        LocalWallet.approve = true
        compose.click("Open Wallet & Sign")
        val wallet = walletOf(kp)
        compose.waitForText("Wallet: ${wallet.take(4)}…${wallet.takeLast(4)}")
        assertEquals(wallet, store().getWalletAddress())
    }

    @Test
    fun privateKeySignInReportsEmptyAndMalformedKeysThenSignsInWithAGeneratedKey() {
        compose.click("Private Key")
        compose.click("Sign In")
        compose.waitForText("Please enter your Solana private key.")
        compose.type("Private key", "abc")
        compose.click("Sign In")
        compose.waitForText("Invalid Solana private key length", substring = true)
        compose.onNode(hasSetTextAction()).let { it.performTextClearance(); it.performTextInput(Base58Codec.encode(Random.nextBytes(32))) }
        compose.click("Sign In")
        compose.waitForText("Wallet:", substring = true)
        assertEquals("private_key", store().getWalletProvider())
    }
}
