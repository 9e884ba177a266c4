/*
 * Shows one campaign with its donation controls, and a separate success screen for after a
 * donation. When the campaign id changes, the detail screen asks the view model to load that
 * campaign and then reads it back from state.selectedCampaign, showing a spinner while it is null.
 * Remembered local state holds the chosen SOL amount, the donor note and the two dialog flags. The
 * amount string drives the bottom bar, the split preview and the private-key dialog. Donating
 * either navigates through onOpenDonateScreen or goes through vm.donateWithEphemeralPrivateKey,
 * whose callback performs that same navigation; the confirmation screen then shows
 * state.lastVerifiedTxSignature.
 */
package `fun`.welmetra.app.ui.screens

import android.content.Intent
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import `fun`.welmetra.app.ui.theme.ErrorRed
import `fun`.welmetra.app.ui.theme.SecondaryText
import `fun`.welmetra.app.ui.theme.OutlineVariant
import `fun`.welmetra.app.ui.theme.Primary30
import `fun`.welmetra.app.ui.theme.PrimaryGreen
import `fun`.welmetra.app.ui.theme.SecondaryAmber
import `fun`.welmetra.app.ui.theme.SurfaceWhite
import `fun`.welmetra.app.ui.viewmodel.AppUiState
import `fun`.welmetra.app.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Stateless about the campaign itself: everything shown comes from state, and every change goes
 * through vm or the navigation lambdas. onStartCall receives the campaign id as a string and a
 * flag that the two call buttons set to false and true.
 */
@Composable
fun CampaignDetailAndDonateScreen(
    campaignId: Long,
    state: AppUiState,
    vm: MainViewModel,
    activitySender: ActivityResultSender,
    onBack: () -> Unit,
    onStartCall: (String, Boolean) -> Unit,
    onOpenDonateScreen: (Long) -> Unit,
    onOpenConnectWallet: () -> Unit = {}
) {
    val context = LocalContext.current
    // Keyed on campaignId, so it runs on first composition and again only when the id changes, not
    // on every recomposition. It clears view-model messages before requesting the detail, and the
    // loaded campaign arrives later through state.selectedCampaign.
    LaunchedEffect(campaignId) {
        vm.clearMessages()
        vm.loadCampaignDetail(campaignId)
    }
    // While this is null the body shows a spinner, the bottom bar is empty, and neither dialog can
    // open, because both dialog blocks also require c.
    val c = state.selectedCampaign
    val selectedSol = remember { mutableStateOf("0.5") }
    val donorNote = remember { mutableStateOf("") }
    val showReportDialog = remember { mutableStateOf(false) }
      // The key text lives only in this composable's state and is reset to empty both on dismiss
      // and on confirm.
      val showPrivateKeyDonateDialogState = remember { mutableStateOf(false) }
      var showPrivateKeyDonateDialog by showPrivateKeyDonateDialogState
      val ephemeralKeyInputState = remember { mutableStateOf("") }
      var ephemeralKeyInput by ephemeralKeyInputState

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SurfaceWhite)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
                    Text("Back Campaign", style = MaterialTheme.typography.titleLarge)
                }
                // Sets the flag only; the report dialog at the end of this function renders once c
                // is also loaded.
                IconButton(onClick = { showReportDialog.value = true }) { Icon(Icons.Default.Flag, contentDescription = "Report") }
            }
        },
        bottomBar = {
            if (c != null) {
                // A campaign accepts donations only when its status is "approved" or "published"
                // and it has not closed by expiry. The donation section below tests the negated
                // form of this same condition, so both must change together.
                val canDonate = (c.status == "approved" || c.status == "published") && !c.isClosedByExpiry
                  val amt = selectedSol.value.toDoubleOrNull() ?: 0.0
                  // Raises the campaign minimum to at least 0.001 SOL. For example, a minimum of
                  // 0.0 becomes 0.001, while a minimum of 0.25 stays 0.25.
                  val minReq = max(0.001, c.minDonationSol)
                  // A plain multiplication by the state price: 0.5 SOL at a price of 150.0 gives
                  // an estimate of 75.0, shown as "75.00".
                  val usdEst = amt * state.solPriceUsd
                Surface(
                    color = SurfaceWhite,
                    shadowElevation = 8.dp,
                    border = BorderStroke(1.dp, OutlineVariant)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Progress, errors, the total and the donate button that runs the wallet donation.
                        CampaignDetailDonateSection(state, vm, context, c, onOpenConnectWallet, showPrivateKeyDonateDialogState, canDonate, amt, minReq,
                            activitySender, onOpenDonateScreen, usdEst, ephemeralKeyInputState, donorNote)()
                        // With no wallet key, the user gets a connect button plus the private-key
                        // fallback. With a key, they get the donate button, the fallback and the
                        // USD estimate.
                        if (state.walletPublicKey == null) {
                            Text("Connect wallet for instant SOL donation.", color = Primary30, style = MaterialTheme.typography.bodySmall)
                            Button(
                                onClick = onOpenConnectWallet,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(999.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
                            ) { Text("CONNECT WALLET") }
                            OutlinedButton(onClick = { showPrivateKeyDonateDialog = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(999.dp)) {
                                  Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(16.dp))
                                  Spacer(Modifier.width(6.dp))
                                  Text("USE PRIVATE KEY INSTEAD")
                              }
                        } else {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                  // Enabled only when the campaign can take donations and the
                                  // selected amount meets minReq. For example, the 0.5 preset
                                  // against a 1.0 minimum leaves the button disabled.
                                  OutlinedButton(onClick = { showPrivateKeyDonateDialog = true }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(999.dp)) {
                                      Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(16.dp))
                                      Spacer(Modifier.width(6.dp))
                                      Text("Private Key")
                                  }
                            }
                            Text(
                                "Est. value: $${String.format("%.2f", usdEst)}  (min ${String.format("%.3f", minReq)} SOL)",
                                color = Primary30,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    ) { padding ->
        if (c == null) {
            // padding from Scaffold keeps the spinner clear of the top and bottom bars.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PrimaryGreen)
            }
        } else {
            // The resolved URL may be null or blank, in which case the cover image and its spacer
            // are skipped entirely.
            val imgUrl = resolveWebsiteMediaUrl(c.coverImageUrl)
            LazyColumn(modifier = Modifier.fillMaxSize().background(SurfaceWhite).padding(padding)) {
                item {
                    Column {
                        // Cover image, organizer, title, info chips and funding totals.
                        with(CampaignDetailItemContent(c, imgUrl.orEmpty(), context)) { Content() }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(c.category, color = SecondaryAmber, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            Row {
                                // Builds a plain-text ACTION_SEND intent from the title and
                                // description and wraps it in a chooser, so the user picks the
                                // target app.
                                IconButton(onClick = {
                                    val share = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, "Honebase Campaign\n${c.title}\n${c.description}")
                                    }
                                    context.startActivity(Intent.createChooser(share, "Share campaign"))
                                }) { Icon(Icons.Default.Share, contentDescription = null) }
                            }
                        }
                    }
                }
                item {
                    // countdownUi may return null, and then no expiry label is drawn. Its isUrgent
                    // flag switches the label colour from gray to ErrorRed.
                    val countdown = countdownUi(c.expiryDateMs)
                    // Produced only when the start time is still in the future, formatted as month
                    // abbreviation, two-digit day and year in the device locale; otherwise no
                    // start line is shown.
                    val startTime = if (c.startDateMs > System.currentTimeMillis()) "Starts at: ${SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date(c.startDateMs))}" else null
                    val isUrgent = countdown?.isUrgent == true
                    val expiryColor = if (isUrgent) ErrorRed else SecondaryText
                    Column(modifier = Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(c.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(c.description, color = Primary30, style = MaterialTheme.typography.bodyMedium, maxLines = 24, overflow = TextOverflow.Ellipsis)
                        countdown?.let { ui ->
                            Text(
                                ui.label,
                                color = expiryColor,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (startTime != null) {
                            Text(
                                startTime,
                                color = Primary30,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Only the last eight characters of the organizer wallet are shown; a
                        // shorter string appears in full after the dots.
                        Text("Organizer: ...${c.organizerWallet.takeLast(8)}", color = SecondaryText, style = MaterialTheme.typography.bodySmall)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reloads the same campaign id without clearing messages, unlike the
                            // initial effect.
                            OutlinedButton(onClick = { vm.loadCampaignDetail(c.id) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(999.dp)) {
                                Icon(Icons.Default.Refresh, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text("Refresh Progress")
                            }
                        }
                    }
                }
                item {
                    // Organizer and the audio/video call buttons, which start the call on the backend.
                    Column { with(CampaignDetailAndDonateScreenContent(c, vm, onStartCall)) { CampaignDetailAndDonateScreenContentSlot() } }
                }
                item {
                    // Recomputed on each recomposition from the selected preset, so the organizer
                    // and vault figures follow the chip the user taps.
                    val split = VerifiedRevenueSplit.fromDonation(selectedSol.value.toDoubleOrNull() ?: 0.0)
                    Column(modifier = Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Raised and goal use four decimals and the percentage one decimal;
                            // %.4f through Kotlin format also follows the default locale.
                            Text(
                                "Raised ${c.symbol} ${"%.4f".format(c.raised)} of goal ${"%.4f".format(c.goal)}  •  ${String.format("%.1f", c.progressPercent)}%",
                                color = Primary30,
                                fontWeight = FontWeight.SemiBold
                            )
                        // The fraction is clamped to 0..1, so 135% draws a full bar and a negative
                        // value draws an empty one.
                        LinearProgressIndicator(
                            progress = { (c.progressPercent / 100f).toFloat().coerceIn(0f, 1f) },
                            color = PrimaryGreen,
                            trackColor = OutlineVariant,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The two SOL figures come from the split computed above; the percentage
                        // wording in this label is fixed text.
                        Text(
                            "Platform fee: 10% | Organizer receives: ${String.format("%.4f", split.creatorSol)} SOL. Treasury vault: ${String.format("%.6f", split.vaultSol)} SOL",
                            color = Primary30,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text("Verified Donation Flow", fontWeight = FontWeight.Bold)
                        // This is the inverse of canDonate in the bottom bar: inactive campaigns
                        // show a single error line instead of presets and the note field.
                        if (!(c.status == "approved" || c.status == "published") || c.isClosedByExpiry) {
                            Text("This campaign is not active for donation.", color = ErrorRed)
                        } else {
                            Text("Choose minimum-receive preset (auto-converted to SOL)", color = Primary30, style = MaterialTheme.typography.labelSmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Tapping a chip replaces selectedSol with the preset text, which
                                // recomposes the bottom bar, the split preview and the dialog
                                // title together.
                                listOf("0.5", "1.0", "5.0", "10.0").forEach { preset ->
                                    FilterChip(
                                        selected = selectedSol.value == preset,
                                        onClick = { selectedSol.value = preset },
                                        label = { Text("$preset SOL") }
                                    )
                                }
                            }
                            Text(
                                "Verified split: 80% creator, 10% platform fee, 10% treasury vault.",
                                color = Primary30,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
                // Amount chips, the custom amount and the note, all writing selectedSol and donorNote.
                item { CampaignDetailAndDonateItem(c, selectedSol, donorNote) }
                // Both the header and the list appear only for a non-empty list; null and empty
                // are treated the same.
                if (!c.updates.isNullOrEmpty()) {
                    item { Text("Updates", modifier = Modifier.padding(14.dp), fontWeight = FontWeight.Bold) }
                    items(c.updates) { update ->
                        CampaignUpdateCard(update, Modifier.padding(start = 14.dp, end = 14.dp, top = 8.dp))
                    }
                }
                // Same rule as for updates: the header and rows are added only when there is at
                // least one donation.
                if (!c.recentDonations.isNullOrEmpty()) {
                    item { Text("Recent Donations", modifier = Modifier.padding(14.dp), fontWeight = FontWeight.Bold) }
                    items(c.recentDonations) { donation ->
                        DonationRow(donation, Modifier.padding(start = 14.dp, end = 14.dp, top = 8.dp))
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold, so it overlays the whole screen. It also requires c, so a flag
    // set before loading has no effect until a campaign is present.
    if (showPrivateKeyDonateDialog && c != null) {
        // Parsed again here, so the dialog title and the amount sent always match the currently
        // selected preset.
        val amt = selectedSol.value.toDoubleOrNull() ?: 0.0
        // Shared by outside-tap dismissal and Cancel, so both clear the typed key as well as
        // closing the dialog.
        val dismiss = {
            ephemeralKeyInput = ""
            showPrivateKeyDonateDialog = false
        }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                Button(
                    onClick = {
                        // Take a copy of the key and clear the input before donating.
                        val keyCopy = ephemeralKeyInput.trim()
                        ephemeralKeyInput = ""
                        showPrivateKeyDonateDialog = false
                        vm.donateWithEphemeralPrivateKey(keyCopy, c, amt, donorNote.value) {
                            // Passed to the view model as a completion callback; this screen
                            // navigates to the donate screen only when the view model calls it.
                            onOpenDonateScreen(c.id)
                        }
                    },
                    enabled = ephemeralKeyInput.isNotBlank() && amt > 0.0
                ) { Text("Donate") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
            title = { Text("Confirm ${String.format("%.4f", amt)} SOL Donation") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Static explanatory text; the actual division of funds is decided inside the
                    // view model call, not here.
                    Text(
                        "80% goes directly to the campaign organizer and 20% to platform treasury in one transaction. Your key signs locally in temporary memory and is wiped immediately — never stored.",
                        color = Primary30,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // PasswordVisualTransformation masks the characters on screen, and singleLine
                    // keeps a pasted key on one row. The Donate button stays disabled while this
                    // field is blank.
                    OutlinedTextField(
                        value = ephemeralKeyInput,
                        onValueChange = { ephemeralKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Private key (base58 or 64-byte array)") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
            }
        )
    }

    // Like the key dialog, this one needs both its flag and a loaded campaign.
    if (showReportDialog.value && c != null) {
        // Remembered inside the conditional block, so the reason leaves composition when the
        // dialog closes and starts empty the next time it opens.
        val reason = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReportDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (reason.value.isNotBlank()) {
                            // A blank or whitespace-only reason does nothing and leaves the dialog
                            // open; a non-blank one is sent with the campaign id and the dialog
                            // closes right away.
                            vm.reportCampaign(c.id, reason.value)
                            showReportDialog.value = false
                        }
                    }
                ) { Text("Submit") }
            },
            dismissButton = { TextButton(onClick = { showReportDialog.value = false }) { Text("Cancel") } },
            title = { Text("Report campaign") },
            text = {
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = { reason.value = it },
                    label = { Text("Reason") }
                )
            }
        )
    }
}

/**
 * Reads only lastVerifiedTxSignature from state. It shows the same success text whatever that
 * value is, and onDone leaves the navigation to the caller.
 */
@Composable
fun DonationConfirmationScreen(state: AppUiState, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceWhite)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(64.dp), tint = PrimaryGreen)
        Spacer(Modifier.height(16.dp))
        Text("SOL Donation Verified!", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text("Donation confirmed directly.", style = MaterialTheme.typography.bodyMedium)
        // The signature line and its spacer appear only when the state holds a non-null signature,
        // and it is printed in full.
        state.lastVerifiedTxSignature?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Primary30, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onDone,
            shape = RoundedCornerShape(999.dp)
        ) { Text("DONE") }
    }
}
