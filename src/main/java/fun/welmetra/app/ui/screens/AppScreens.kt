/*
 * Screens and small parts the routes and the detail fragments call: wallet connection and sign-in,
 * home, explore, the dashboard body (creatorDashboardBody) and the campaign detail's labels, chips and rows.
 */
package `fun`.welmetra.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.data.model.CampaignUpdateDto
import `fun`.welmetra.app.data.model.DonationDto
import `fun`.welmetra.app.ui.theme.ErrorRed
import `fun`.welmetra.app.ui.theme.Primary30
import `fun`.welmetra.app.ui.theme.SoftGreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState
import `fun`.welmetra.app.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/** The state's error in red, else its status message. */
@Composable
fun MessageLine(state: AppUiState) {
    // The error takes precedence: while errorMessage is set, the status is not shown. With neither
    // set, nothing is drawn.
    state.errorMessage?.let { Text(it, color = ErrorRed) } ?: state.statusMessage?.let { Text(it, color = Primary30) }
}

/**
 * Each Solana button reports its provider id to onConnectSolana: "phantom", "solflare" or
 * "private_key". The EVM button has a callback of its own.
 */
@Composable
fun ConnectWalletScreen(vm: MainViewModel, onConnectSolana: (String) -> Unit, onConnectEvm: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Connect Wallet", style = MaterialTheme.typography.headlineLarge)
        Text("Sign in with your wallet. No email, phone or password.")
        Button(onClick = { onConnectSolana("phantom") }, modifier = Modifier.fillMaxWidth()) { Text("Phantom") }
        Button(onClick = { onConnectSolana("solflare") }, modifier = Modifier.fillMaxWidth()) { Text("Solflare") }
        OutlinedButton(onClick = { onConnectSolana("private_key") }, modifier = Modifier.fillMaxWidth()) { Text("Private Key") }
        TextButton(onClick = onConnectEvm) { Text("EVM wallet (browse only)") }
    }
}

@Composable
fun WalletAuthScreen(providerId: String, sender: ActivityResultSender, state: AppUiState, vm: MainViewModel, onAuthSuccess: () -> Unit, onBack: () -> Unit) {
    var key by remember { mutableStateOf("") }
    // Messages are cleared whenever the provider changes, so an error left from an earlier attempt
    // does not greet the user.
    LaunchedEffect(providerId) { vm.clearMessages() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sign in with $providerId", style = MaterialTheme.typography.headlineMedium)
        // "private_key" gets a single-line field and signs in with the pasted key. Any other
        // provider opens the mobile wallet through the activity result sender. Both sign-in
        // buttons are disabled while a job runs.
        if (providerId == "private_key") {
            OutlinedTextField(key, { key = it }, label = { Text("Private key (base58 or byte array)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = { vm.connectWithPrivateKey(key, onAuthSuccess) }, enabled = !state.isLoading) { Text("Sign In") }
        } else {
            Button(onClick = { vm.connectWallet(sender, providerId, onAuthSuccess) }, enabled = !state.isLoading) { Text("Open Wallet & Sign") }
        }
        MessageLine(state)
        TextButton(onClick = onBack) { Text("Back") }
    }
}

@Composable
fun HomeScreen(state: AppUiState, vm: MainViewModel, onCampaignClick: (Long) -> Unit, onConnectWallet: () -> Unit, onNotifications: () -> Unit) {
    // Home asks for the unfiltered feed each time it enters composition.
    LaunchedEffect(Unit) { vm.loadHome() }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(state.config.appName, style = MaterialTheme.typography.headlineMedium)
                TextButton(onClick = onNotifications) { Text("Notifications") }
            }
            val wallet = state.walletPublicKey
            // A connected wallet is cut to its first and last four characters around an ellipsis.
            if (wallet == null) Button(onClick = onConnectWallet) { Text("Connect Wallet") } else Text("Wallet: ${wallet.take(4)}…${wallet.takeLast(4)}")
            // Amounts are formatted to two decimals with the device's default locale, so the
            // decimal separator may be a comma.
            Text("${state.stats.activeCampaigns} active campaigns • ${"%.2f".format(state.stats.totalRaisedSol)} SOL raised • ${state.stats.totalVerifiedDonations} donations")
            Text("SOL ≈ $${"%.2f".format(state.solPriceUsd)}")
            MessageLine(state)
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The carousel shows featured campaigns. When none is featured, it falls back to
                // the first three in the feed. Each slide is flagged as pending when the
                // campaign's status is "pending".
                items(state.campaigns.filter { it.isFeatured }.ifEmpty { state.campaigns.take(3) }) { c ->
                    Card(Modifier.width(300.dp)) { Column { SlideCardContent(resolveWebsiteMediaUrl(c.coverImageUrl) ?: "", c, c.status == "pending", onCampaignClick) } }
                }
            }
        }
        // Both card callbacks go to the same campaign handler here.
        items(state.campaigns) { c -> Card(Modifier.fillMaxWidth()) { Column { CampaignCardContent(c, onCampaignClick, onCampaignClick) } } }
    }
}

@Composable
fun ExploreCampaignsScreen(state: AppUiState, vm: MainViewModel, onCampaignClick: (Long) -> Unit) {
    var category by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // A change to either key restarts the effect, and loadHome cancels the load still running, so
    // only the newest filter fills the feed. A blank query is sent as null, meaning no search.
    LaunchedEffect(category, query) { vm.loadHome(category, query.ifBlank { null }) }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text("Explore", style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(query, { query = it }, label = { Text("Search") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "All" sets the category back to null, which leaves the filter off the request.
                item { FilterChip(selected = category == null, onClick = { category = null }, label = { Text("All") }) }
                items(state.categories) { cat -> FilterChip(selected = category == cat.slug, onClick = { category = cat.slug }, label = { Text(cat.name) }) }
            }
        }
        items(state.campaigns) { c -> Card(Modifier.fillMaxWidth()) { Column { CampaignCardContent(c, onCampaignClick, onCampaignClick) } } }
    }
}

/** The dashboard body CreatorDashboardBody draws, given the composer it is handed. */
internal fun creatorDashboardBody(state: AppUiState, onCreateCampaign: () -> Unit, onMyCampaigns: () -> Unit, onTransactions: () -> Unit, onNotifications: () -> Unit,
                      onSettings: () -> Unit, onPrivacyTerms: () -> Unit, changed: Int, composer: Composer, callerChanged: Int) {
    // The name falls back from the display name to the short wallet to the connected key, then to
    // "Not signed in". The six buttons map in order to the six callbacks.
    val body: @Composable () -> Unit = {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Dashboard", style = MaterialTheme.typography.headlineMedium)
            Text(state.user?.displayName ?: state.user?.shortWallet ?: state.walletPublicKey ?: "Not signed in")
            listOf("Create Campaign" to onCreateCampaign, "My Campaigns" to onMyCampaigns, "Transactions" to onTransactions,
                "Notifications" to onNotifications, "Settings" to onSettings, "Privacy & Terms" to onPrivacyTerms).forEach { (label, action) ->
                OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
    // The composable lambda is cast to a function of a composer and an int, then called with the
    // composer and int that CreatorDashboardBody received.
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, callerChanged)
}

/** Relative media paths are served by the backend; absolute URLs pass through; blank is null. */
fun resolveWebsiteMediaUrl(path: String?): String? = path?.takeIf { it.isNotBlank() }

/** Opens [url] in whatever app handles it; when none does, says so instead of crashing. */
fun openLink(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No app can open this link.", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun CampaignUpdateCard(update: CampaignUpdateDto, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(update.title, fontWeight = FontWeight.Bold)
            Text(update.content)
            // The spent line appears only when the update carries an amount.
            update.amountSpentSol?.let { Text("Spent: $it SOL", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun DonationRow(donation: DonationDto, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // A blank short wallet falls back to the first eight characters of the full donor wallet.
        Text(donation.shortDonorWallet.ifBlank { donation.donorWallet.take(8) })
        Text("${donation.amountSol} SOL", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Holds the countdown text and whether it should be shown as urgent.
 */
data class CountdownUi(val label: String, val isUrgent: Boolean)

/** "Ends in 3d 4h" style label; urgent under a day; "Ended" once past; null without an expiry. */
fun countdownUi(expiryMs: Long?, now: Long = System.currentTimeMillis()): CountdownUi? {
    /**
     * With no expiry the function returns null. countdownTicker stops on that null.
     */
    expiryMs ?: return null
    val left = expiryMs - now
    /**
     * Zero or negative time left counts as ended and is marked urgent.
     */
    if (left <= 0) return CountdownUi("Ended", true)
    /**
     * Hours are whole hours, rounded down. For example, 100,000,000 ms left is 27 h, shown as
     * "Ends in 1d 3h" and not urgent. 90 minutes is 1 h, shown as "Ends in 0d 1h" and urgent.
     */
    val h = left / 3_600_000
    return CountdownUi("Ends in ${h / 24}d ${h % 24}h", h < 24)
}

/** Refreshes the countdown label every minute while the campaign has an expiry. */
suspend fun countdownTicker(dto: CampaignDto, label: MutableState<String>) {
    // The loop ends only when countdownUi returns null; otherwise it runs until its coroutine is
    // cancelled, and cancellation takes effect at the delay. A campaign closed by expiry shows
    // "Closed" whatever time remains.
    while (true) {
        countdownUi(dto.expiryDateMs)?.let { label.value = if (dto.isClosedByExpiry) "Closed" else it.label } ?: return
        delay(60_000L)
    }
}

/** The on-screen split of a donation: 80% creator, 10% platform fee, 10% treasury vault. */
data class VerifiedRevenueSplit(val creatorSol: Double, val platformSol: Double, val vaultSol: Double) {
    companion object {
        /**
         * Shares are plain floating-point products and are not rounded. For example, 1.0 SOL gives
         * 0.8, 0.1 and 0.1. Smaller totals may show binary rounding tails.
         */
        fun fromDonation(totalSol: Double) = VerifiedRevenueSplit(totalSol * 0.8, totalSol * 0.1, totalSol * 0.1)
    }
}

/**
 * CountdownChip reads the state that countdownTicker writes, so its text changes once a minute.
 */
@Composable fun CountdownChip(countdownLabel: MutableState<String>) = Text(countdownLabel.value, Modifier.padding(8.dp), fontWeight = FontWeight.Bold)
@Composable fun DonationsCountChip(dto: CampaignDto) = Text("${dto.verifiedDonationsCount} donations", Modifier.padding(8.dp))
@Composable fun MinDonationChip(dto: CampaignDto) = Text("Min ${dto.minDonationSol} SOL", Modifier.padding(8.dp))
@Composable fun LocationLinkLabel(dto: CampaignDto) = Text(dto.locationText ?: "Open map", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
@Composable fun SlideCardCoverLabel(slide: CampaignDto) = Text(slide.categoryName.ifBlank { "Campaign" }, Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
@Composable fun SlideCardStatusLabel(isPendingSlide: Boolean, corner: String) = Text(corner, Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
/**
 * A pending slide reads "View", a slide closed by expiry reads "Results", and any other reads
 * "Donate".
 */
@Composable fun SlideCardJoinLabel(isPendingSlide: Boolean, slide: CampaignDto) = Text(if (isPendingSlide) "View" else if (slide.isClosedByExpiry) "Results" else "Donate")
@Composable fun DonateButtonContent(dto: CampaignDto, canDonate: Boolean) = Text(if (canDonate) "DONATE" else "CLOSED")

@Composable
fun DonateErrorContent(err: String, model: MainViewModel, context: Context, dto: CampaignDto, onOpenConnectWallet: () -> Unit, showPrivateKeyDonateDialogState: MutableState<Boolean>) {
    Column(Modifier.padding(12.dp)) {
        Text(err, color = ErrorRed)
        Row {
            // Both actions clear the messages first, so the error disappears. One opens wallet
            // connection, and the other sets the private-key donation dialog flag that the caller
            // holds.
            TextButton(onClick = { model.clearMessages(); onOpenConnectWallet() }) { Text("Connect Wallet") }
            TextButton(onClick = { model.clearMessages(); showPrivateKeyDonateDialogState.value = true }) { Text("Use Private Key") }
        }
    }
}
