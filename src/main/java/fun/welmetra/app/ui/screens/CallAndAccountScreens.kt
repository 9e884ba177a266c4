/*
 * Three Compose screens: a live audio or video call, account settings, and a static privacy
 * notice. The call screen asks for runtime permissions first. Once every permission is granted it
 * builds a WebRtcCallManager whose local offers and ICE candidates are posted through
 * vm.api.sendSignal. A loop polls vm.api.pollSignals every 1.5 seconds and feeds remote signals
 * back into the same manager. Settings keeps editable local copies of the user's fields and passes
 * them to MainViewModel only when a button is pressed, while the privacy screen just shows fixed
 * text and calls back on acknowledge.
 */
package `fun`.welmetra.app.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import `fun`.welmetra.app.data.model.SendSignalRequest
import `fun`.welmetra.app.data.model.SignalPayload
import `fun`.welmetra.app.ui.theme.BackgroundLight
import `fun`.welmetra.app.ui.theme.ErrorRed
import `fun`.welmetra.app.ui.theme.OutlineVariant
import `fun`.welmetra.app.ui.theme.PrimaryText
import `fun`.welmetra.app.ui.theme.SurfaceWhite
import `fun`.welmetra.app.ui.viewmodel.AppUiState
import `fun`.welmetra.app.ui.viewmodel.MainViewModel
import `fun`.welmetra.app.webrtc.WebRtcCallManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/**
 * Runs one call identified by callUuid: permission request, then WebRTC session setup, then signal
 * polling, with mute, camera switch and hang-up controls drawn over the video.
 */
@Composable
fun CallScreen(
    callUuid: String,
    isVideo: Boolean,
    isCaller: Boolean,
    vm: MainViewModel,
    onCallEnded: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Status text shown in the top pill; it is overwritten by the permission result, by session
    // start and by each connection-state change the manager reports.
    var callStatus by remember { mutableStateOf("Requesting permissions...") }
    var micMuted by remember { mutableStateOf(false) }
    // Starts false, so the session effect and the polling loop both do nothing until the launcher
    // reports that all requested permissions were granted.
    var hasPermissions by remember { mutableStateOf(false) }
    
    // Video calls need the camera as well as the microphone, while audio calls request only
    // RECORD_AUDIO.
    val requiredPerms = if (isVideo) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
    // The result maps each permission to granted or not, and all{} needs every entry true, so one
    // denial keeps hasPermissions false and shows the permission message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        hasPermissions = perms.all { it.value }
        if (!hasPermissions) {
            callStatus = "Microphone/Camera permission required for call."
        }
    }

    // Keyed on Unit, so the permission dialog is launched once when the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(requiredPerms)
    }

    // Held in state so the buttons and the polling loop reach the live session; it is null before
    // permissions are granted and after disposal, and the ?. calls on it then do nothing.
    var rtcManager by remember { mutableStateOf<WebRtcCallManager?>(null) }
    var localVideoView by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    var remoteVideoView by remember { mutableStateOf<SurfaceViewRenderer?>(null) }

    // Keyed on hasPermissions: when it turns true the effect restarts and builds the manager, and
    // when the screen leaves composition onDispose stops the session.
    DisposableEffect(hasPermissions) {
        if (hasPermissions) {
            val mgr = WebRtcCallManager(
                context = context,
                onLocalOfferGenerated = { type, sdp ->
                    scope.launch {
                        runCatching {
                            vm.api.sendSignal(
                                callUuid,
                                SendSignalRequest(
                                    signalType = type,
                                    payload = SignalPayload(sdp = sdp, ice = null)
                                )
                            )
                        }.onFailure { callStatus = "Call signal could not be sent." }
                    }
                },
                onLocalIceGenerated = { ice ->
                    scope.launch {
                        runCatching {
                            vm.api.sendSignal(
                                callUuid,
                                SendSignalRequest(
                                    signalType = "ice",
                                    payload = SignalPayload(sdp = null, ice = ice)
                                )
                            )
                        }.onFailure { callStatus = "Call signal could not be sent." }
                    }
                },
                onConnectionStateChanged = { state ->
                    callStatus = "WebRTC: $state"
                }
            )
            // The session starts before the renderers are attached and before the manager is
            // published to rtcManager.
            mgr.startSession(isVideo, isCaller)
            if (isVideo) {
                // Passes whatever renderers the AndroidView factories below have stored in state.
                mgr.attachVideoSinks(localVideoView, remoteVideoView)
            }
            rtcManager = mgr
            // The caller waits for the other side to answer; the callee is told it is connecting.
            callStatus = if (isCaller) "Ringing organizer..." else "Connecting call..."
        }

        onDispose {
            // Reads the state field rather than mgr, so it stops whichever manager was published.
            rtcManager?.stopSession()
            rtcManager = null
        }
    }

    // Polling loop
    LaunchedEffect(hasPermissions) {
        if (!hasPermissions) return@LaunchedEffect
        // Cursor for incremental polling: it is raised to the highest signal id seen, so signals
        // with ids 4, 7 and 5 leave it at 7 and the next request asks only for newer ones.
        var sinceId = 0L
        while (true) {
            // Any exception from the request, or a missing data field, gives null; the loop then
            // skips processing and simply retries after the delay.
            val pollRes = runCatching { vm.api.pollSignals(callUuid, sinceId).data }.getOrNull()
            if (pollRes != null) {
                // A terminal call status ends the screen and breaks the loop before any signals
                // from this response are applied.
                if (pollRes.status in listOf("ended", "declined", "missed")) {
                    onCallEnded()
                    break
                }
                // Signals are applied in the order the response lists them, and types other than
                // the four below are ignored.
                for (sig in pollRes.signals) {
                    sinceId = maxOf(sinceId, sig.id)
                    when (sig.signalType) {
                        "answer" -> {
                            // The caller side receives the remote answer to its own offer.
                            rtcManager?.applyRemoteAnswer(sig.payload)
                        }
                        "offer" -> {
                            // The callee side applies the remote offer and lets the manager
                            // produce an answer.
                            rtcManager?.applyRemoteOfferAndAnswer(sig.payload)
                        }
                        "ice" -> {
                            rtcManager?.addRemoteIceCandidate(sig.payload)
                        }
                        "hangup" -> {
                            onCallEnded()
                        }
                    }
                }
            }
            // Waits 1.5 seconds between polls, after failed polls too.
            delay(1500L)
        }
    }

    // Layered: the full-screen remote video is drawn first, then the local preview, then the
    // status and controls on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PrimaryText)
    ) {
        // Video rendering binding
        if (isVideo && hasPermissions) {
            // The factory runs once per view and stores the renderer in state so the session
            // effect can attach it.
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        remoteVideoView = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Small local preview in the top-right corner; padding is applied after size, so it
            // insets the 120x160 box rather than enlarging it.
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        localVideoView = this
                    }
                },
                modifier = Modifier
                    .size(120.dp, 160.dp)
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 999 dp corner radius turns the surface into a pill whatever its height.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = SurfaceWhite.copy(alpha = 0.92f)
            ) {
                Text(
                    text = "${if (isVideo) "Video" else "Audio"} Call • $callStatus",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // Call Controls Row
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mute button
                IconButton(
                    onClick = {
                        micMuted = !micMuted
                        rtcManager?.setMicMuted(micMuted)
                    },
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(SurfaceWhite)
                ) {
                    Icon(
                        imageVector = if (micMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = "Mute",
                        tint = PrimaryText
                    )
                }

                if (isVideo) {
                    // Switch camera
                    IconButton(
                        onClick = { rtcManager?.switchCamera() },
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(SurfaceWhite)
                    ) {
                        Text("SWITCH", style = MaterialTheme.typography.labelSmall, color = PrimaryText)
                    }
                }

                // Hangup button
                IconButton(
                    onClick = {
                        vm.endActiveCall(callUuid)
                        onCallEnded()
                    },
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(ErrorRed)
                ) {
                    Text("END", color = Color.White)
                }
            }
        }
    }
}

/**
 * Edits display name, bio and the incoming-call switch locally, saves them through the view model,
 * and offers blocking a caller and logging out.
 */
@Composable
fun SettingsScreen(
    state: AppUiState,
    vm: MainViewModel,
    onLoggedOut: () -> Unit
) {
    val user = state.user
    // remember(user) seeds the fields again whenever the user object changes, which drops unsaved
    // edits; with no user the text fields start empty.
    var displayName by remember(user) { mutableStateOf(user?.displayName ?: "") }
    var bio by remember(user) { mutableStateOf(user?.bio ?: "") }
    // With no user loaded the switch defaults to allowing calls.
    var callsEnabled by remember(user) { mutableStateOf(user?.areCallsEnabled() ?: true) }

    // Not keyed on user, so typed text survives a user refresh.
    var blockWalletInput by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundLight)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Settings & Call Privacy", style = MaterialTheme.typography.headlineMedium)

        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it },
            label = { Text("Display Name") },
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = bio,
            onValueChange = { bio = it },
            label = { Text("Bio") },
            modifier = Modifier.fillMaxWidth()
        )

        // Allow Calls Switch
        Card(
            colors = CardDefaults.cardColors(containerColor = SurfaceWhite),
            border = BorderStroke(1.dp, OutlineVariant)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Allow Incoming Calls", style = MaterialTheme.typography.titleMedium)
                    Text("Receive encrypted donor WebRTC calls", style = MaterialTheme.typography.bodyMedium)
                }
                Switch(checked = callsEnabled, onCheckedChange = { callsEnabled = it })
            }
        }

        Button(
            onClick = { vm.updateSettings(displayName, bio, callsEnabled) },
            shape = RoundedCornerShape(999.dp)
        ) {
            Text("Save Settings")
        }

        HorizontalDivider(color = OutlineVariant)

        // Block caller
        Text("Block Unwanted Caller", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = blockWalletInput,
            onValueChange = { blockWalletInput = it },
            label = { Text("Wallet address or username to block") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedButton(
            onClick = {
                if (blockWalletInput.isNotBlank()) {
                    vm.blockCaller(blockWalletInput.trim())
                    blockWalletInput = ""
                }
            },
            shape = RoundedCornerShape(999.dp)
        ) {
            Text("Block User")
        }

        Spacer(modifier = Modifier.height(12.dp))
        OutlinedButton(
            onClick = { vm.logout(onLoggedOut) },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ErrorRed),
            shape = RoundedCornerShape(999.dp)
        ) {
            Text("Logout Session")
        }
    }
}

/**
 * Static scrollable list of numbered policy statements; its only action is Acknowledge, which
 * calls onBack.
 */
@Composable
fun PrivacyAndTermsScreen(
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceWhite)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Privacy & Terms", style = MaterialTheme.typography.headlineMedium)
        Text(
            text = "1. Wallet-Only Authentication: HoneyChain never asks for private keys, seed phrases, email, phone numbers, or ID documents for standard account creation.",
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = "2. Non-Custodial Transfers: All donations go directly from donor wallets to campaign recipient wallets. Transfers are irreversible—always verify campaign details before donating.",
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = "3. Encrypted Calling Privacy: Audio and video calls connect via WebRTC using wallet identities without sharing phone numbers.",
            style = MaterialTheme.typography.bodyLarge
        )
        // The 80/20 split is display text only; nothing on this screen computes or enforces it.
        Text(
            text = "4. Settlement Allocation: Campaign posting has no upfront platform fee beyond network gas. At donation settlement, 80% allocates to the campaign organizer wallet and 20% allocates to platform operations and moderation.",
            style = MaterialTheme.typography.bodyLarge
        )
        Button(onClick = onBack, shape = RoundedCornerShape(999.dp)) {
            Text("Acknowledge")
        }
    }
}
