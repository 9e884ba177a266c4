package `fun`.welmetra.app

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import `fun`.welmetra.app.data.model.BlockWalletRequest
import `fun`.welmetra.app.data.model.CallSignalItemDto
import `fun`.welmetra.app.data.model.InitiateCallRequest
import `fun`.welmetra.app.data.model.SendSignalRequest
import `fun`.welmetra.app.data.model.SignalPayload
import `fun`.welmetra.app.data.model.UpdateProfileRequest
import `fun`.welmetra.backend.WelmetraBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val user = newKeyPair()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose) {
        signedInWithWallet(user)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    private val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"

    /** The signals the other side of [uuid] receives, read as [token] through the backend's polling. */
    private fun signalsFor(token: String, uuid: String): List<CallSignalItemDto> = runBlocking { TestBackend.api(token).pollSignals(uuid, 0).data!!.signals }

    private fun status(uuid: String) = TestBackend.server.calls[uuid]!!["status"]

    /** Lets the app's incoming-call polling, which waits three seconds between asks, run until [title] shows. */
    private fun ringing(title: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun callerSendsItsOfferGetsTheAnswerByPollingAndEndsTheCall() {
        val (_, organizer) = publishedCampaign("Call me")
        compose.openCampaign("Call me")
        compose.scrollTo("Audio Call")
        compose.click("Audio Call")
        compose.waitForText("Audio Call • Ringing organizer...")
        val uuid = compose.activity.vm.state.value.activeCall!!.callUuid
        compose.waitUntil(10_000) { signalsFor(organizer, uuid).any { it.signalType == "offer" } }
        val offer = signalsFor(organizer, uuid).first { it.signalType == "offer" }.payload
        assertTrue(offer.contains("m=audio") && !offer.contains("m=video"))
        runBlocking {
            TestBackend.api(organizer).sendSignal(uuid, SendSignalRequest("answer", SignalPayload(sdp, null)))
            TestBackend.api(organizer).sendSignal(uuid, SendSignalRequest("ice", SignalPayload(null, "candidate:1 1 UDP 1 127.0.0.1 5000 typ host")))
        }
        compose.waitForText("Audio Call • WebRTC: CONNECTED")
        compose.onNodeWithContentDescription("Mute").performClick()
        compose.onNodeWithText("END").performClick()
        compose.waitForText("Video Call")
        assertEquals("ended", status(uuid))

        compose.click("Video Call")
        compose.waitForText("Video Call • Ringing organizer...")
        val videoUuid = compose.activity.vm.state.value.activeCall!!.callUuid
        compose.waitUntil(10_000) { signalsFor(organizer, videoUuid).any { it.signalType == "offer" && it.payload.contains("m=video") } }
    }

    @Test
    fun calleeAcceptsAndAnswersAndDecliningClearsTheDialog() {
        val (id, _) = publishedCampaign("Ring me", user)
        val caller = signIn(newKeyPair())
        val uuid = runBlocking {
            TestBackend.api(caller).initiateCall(InitiateCallRequest(id, "audio")).data!!.callUuid.also {
                TestBackend.api(caller).sendSignal(it, SendSignalRequest("offer", SignalPayload(sdp, null)))
            }
        }
        ringing("Incoming audio call")
        compose.click("Accept")
        compose.waitForText("Audio Call • ", substring = true)
        compose.waitUntil(10_000) { signalsFor(caller, uuid).map { it.signalType }.containsAll(listOf("answer", "ice")) }
        compose.onNodeWithText("END").performClick()
        compose.waitForText("Wallet:", substring = true)
        compose.waitUntil(10_000) { status(uuid) == "ended" }

        val second = runBlocking { TestBackend.api(caller).initiateCall(InitiateCallRequest(id, "video")).data!!.callUuid }
        ringing("Incoming video call")
        compose.click("Decline")
        compose.waitForNoText("Incoming video call")
        compose.waitUntil(10_000) { status(second) == "declined" }
    }

    @Test
    fun aBlockedCallerIsToldAndCallsSwitchedOffCannotBeStarted() {
        val owner = newKeyPair()
        val (_, ownerToken) = publishedCampaign("Blocked line", owner)
        runBlocking { TestBackend.api(ownerToken).blockWallet(BlockWalletRequest(walletOf(user))) }
        compose.openCampaign("Blocked line")
        compose.scrollTo("Audio Call")
        compose.click("Audio Call")
        compose.waitForText("The organizer does not accept calls from this wallet.")
        assertFalse(TestBackend.server.calls.values.any { it["caller_wallet"] == walletOf(user) })

        runBlocking { TestBackend.api(ownerToken).updateProfile(UpdateProfileRequest("Quiet", "", false)) }
        compose.scrollTo("Refresh Progress")
        compose.click("Refresh Progress")
        compose.waitUntil(10_000) { compose.activity.vm.state.value.selectedCampaign?.callsEnabled == false }
        compose.scrollTo("Audio Call")
        compose.onNodeWithText("Audio Call").assertIsNotEnabled()
    }

    @Test
    fun aSignalTheServerRefusesIsShownOnTheCallScreen() {
        publishedCampaign("Lost signal")
        compose.openCampaign("Lost signal")
        compose.scrollTo("Audio Call")
        val http = WelmetraBackend::class.java.getDeclaredField("server").apply { isAccessible = true }.get(TestBackend.server) as HttpServer
        http.createContext("/api/calls/") { it.sendResponseHeaders(500, -1); it.close() }
        try {
            compose.click("Audio Call")
            compose.waitForText("Audio Call • Call signal could not be sent.")
        } finally {
            http.removeContext("/api/calls/")
        }
    }
}
