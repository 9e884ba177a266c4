package `fun`.welmetra.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solana.mobilewalletadapter.clientlib.LocalWallet
import `fun`.welmetra.app.data.local.SessionStore
import `fun`.welmetra.app.data.model.CreateCampaignRequest
import `fun`.welmetra.app.data.model.NonceRequest
import `fun`.welmetra.app.data.remote.WelmetraApi
import `fun`.welmetra.app.wallet.Base58Codec
import `fun`.welmetra.backend.WelmetraBackend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import java.security.KeyPair
import java.security.KeyPairGenerator

/** The backend stand-in on the port the app's api_base_url names; the wallet stand-in hands its signed transactions to it. */
object TestBackend {
    val server: WelmetraBackend by lazy { WelmetraBackend.start(8787).also { b -> LocalWallet.onSignedTransaction = { b.send(it) } } }
    fun api(token: String? = null): WelmetraApi = WelmetraApi.create("http://127.0.0.1:8787/") { token }
}

fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

fun walletOf(kp: KeyPair): String = Base58Codec.encode(LocalWallet.publicKey(kp))

/** Signs in [kp] through the API client as the app's sign-in does; returns the session token. */
fun signIn(kp: KeyPair): String = runBlocking {
    val nonce = TestBackend.api().requestNonce(NonceRequest(walletOf(kp))).data!!
    val sig = Base58Codec.encode(LocalWallet.sign(kp, nonce.message.toByteArray()))
    TestBackend.api().verifySignature(mapOf("wallet_address" to walletOf(kp), "signature" to sig, "nonce" to nonce.nonce, "provider" to "phantom")).data!!.token
}

/** What a returning user has: onboarding seen and a saved session for [kp]. */
fun savedSession(kp: KeyPair, provider: String = "phantom") =
    SessionStore(ApplicationProvider.getApplicationContext()).run { setOnboardingDone(); saveSession(signIn(kp), walletOf(kp), provider) }

/** A published campaign owned by a new user (the publishing fee switched off for it); returns its id and the owner's token. */
fun publishedCampaign(title: String, owner: KeyPair = newKeyPair()): Pair<Long, String> {
    val token = signIn(owner)
    TestBackend.server.config["publishing_fee_enabled"] = false
    val id = runBlocking { TestBackend.api(token).createCampaign(CreateCampaignRequest(title, "education", targetSol = 4.0, recipientWallet = "", description = "For tests")).data!!.campaignId }
    TestBackend.server.config["publishing_fee_enabled"] = true
    return id to token
}

/** A returning user whose wallet stand-in holds [kp] and approves what it is asked to sign. */
fun signedInWithWallet(kp: KeyPair) { savedSession(kp); LocalWallet.keyPair = kp; LocalWallet.approve = true }

/** The keystore stand-in, the backend, then [setup] before the activity starts. */
fun appRule(compose: TestRule, setup: () -> Unit = {}): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStore.install()
        TestBackend.server
        setup()
        // AndroidViewModelFactory keeps the first test's Application in a static: each test starts its app anew.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}).around(compose)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring))[0]
}

fun ComposeTestRule.waitForNoText(text: String) = waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/** The first node showing [text] once it is enabled, as a user waits for a button that is disabled while loading. */
fun ComposeTestRule.enabled(text: String): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text) and isEnabled())[0]
}

fun ComposeTestRule.click(text: String) = enabled(text).performClick()

fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)

/** Opens a campaign's detail the way a user finds it: Explore, search by title, Details. */
fun ComposeTestRule.openCampaign(title: String) {
    waitForText("Wallet:", substring = true)
    onNodeWithContentDescription("explore").performClick()
    type("Search", title)
    waitForNoText("Surgery for Lena")
    click("Details")
    waitForText(title)
}

fun AndroidComposeTestRule<*, MainActivity>.pressBack() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Taps the dashboard in the bottom bar once it shows, then [action] on the dashboard. */
fun ComposeTestRule.openDashboard(action: String) {
    waitUntil(10_000) { onAllNodes(hasContentDescription("dashboard")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("dashboard").performClick()
    click(action)
    waitForNoText("Dashboard")
}

fun ComposeTestRule.scrollTo(text: String) = onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))
