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
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) { SessionStore(ApplicationProvider.getApplicationContext()).setOnboardingDone() }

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
}
