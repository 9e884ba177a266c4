package `fun`.welmetra.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import `fun`.welmetra.app.data.local.SessionStore
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.RuleChain
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = appRule(compose)

    @Test
    fun firstStartShowsOnboardingThenConnectWallet() {
        compose.waitForText("Get Started")
        compose.onNodeWithText("Get Started").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Connect Wallet").assertExists()
        assertTrue(SessionStore(ApplicationProvider.getApplicationContext()).hasSeenOnboarding())
    }
}
