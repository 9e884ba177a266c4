package `fun`.welmetra.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
class PrivateKeySignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { SessionStore(ApplicationProvider.getApplicationContext()).setOnboardingDone() }

    private fun store() = SessionStore(ApplicationProvider.getApplicationContext())

    @Test
    fun privateKeySignInReportsEmptyAndMalformedKeysThenSignsInWithAGeneratedKey() {
        compose.click("Private Key")
        compose.click("Sign In")
        compose.waitForText("Please enter your Solana private key.")
        compose.type("Private key", "abc")
        compose.click("Sign In")
        compose.waitForText("Invalid Solana private key length", substring = true)
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).let { it.performTextClearance(); it.performTextInput(Base58Codec.encode(Random.nextBytes(32))) }
        compose.click("Sign In")
        compose.waitForText("Wallet:", substring = true)
        assertEquals("private_key", store().getWalletProvider())
    }
}
