/*
 * The app's one view model: holds AppUiState, the backend API client, the session store and the
 * wallet connector, and runs every job the screens start against the backend.
 */
package `fun`.welmetra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import `fun`.welmetra.app.R
import `fun`.welmetra.app.data.local.SessionStore
import `fun`.welmetra.app.data.model.*
import `fun`.welmetra.app.data.remote.WelmetraApi
import `fun`.welmetra.app.wallet.Ed25519EphemeralSigner
import `fun`.welmetra.app.wallet.SolanaWalletConnector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * One instance lives behind the activity. Every job copies and replaces the single AppUiState in
 * _state, and the screens observe it through state.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val sessionStore = SessionStore(application)
    /**
     * The token supplier reads the session store on each request, so this one client serves both
     * signed-in and signed-out use.
     */
    val api: WelmetraApi = WelmetraApi.create(application.getString(R.string.api_base_url)) { sessionStore.getToken() }
    val walletConnector = SolanaWalletConnector()

    /**
     * The wallet and provider come from the session store, so a returning user appears connected
     * before any network answer arrives.
     */
    private val _state = MutableStateFlow(AppUiState(walletPublicKey = sessionStore.getWalletAddress(), selectedProvider = sessionStore.getWalletProvider()))
    val state: StateFlow<AppUiState> = _state
    /**
     * incomingPoll holds the incoming-call loop. onSignedIn cancels the old loop before starting a
     * new one, so two loops do not run side by side.
     */
    private var incomingPoll: Job? = null

    init {
        // Construction starts the feed load. With a stored token it also starts the profile fetch
        // and call polling.
        loadHome()
        if (sessionStore.getToken() != null) onSignedIn()
    }

    /** Runs [block] with the loading flag set; a failure or a refused envelope ends in errorMessage. */
    private fun run(status: String? = null, block: suspend () -> Unit) = viewModelScope.launch {
        // Starting a job sets the given status, or clears it when status is null, and removes any
        // earlier error.
        _state.update { it.copy(isLoading = true, statusMessage = status, errorMessage = null) }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(errorMessage = e.message ?: e.toString()) }
        } finally {
            // The loading flag is cleared whether the block succeeded, failed or was cancelled.
            _state.update { it.copy(isLoading = false) }
        }
    }

    /**
     * A refused envelope throws with the server's message, or "Request refused." when there is
     * none. An accepted envelope may still return null data, and each caller decides what that
     * means.
     */
    private fun <T> ApiEnvelope<T>.ok(): T? {
        if (!success) throw IllegalStateException(message ?: "Request refused.")
        return data
    }

    /**
     * The blockhash throws when the envelope is refused or carries no blockhash, so no wallet is
     * opened without one.
     */
    private suspend fun recentBlockhash(): String =
        api.blockhash().ok()?.blockhash ?: throw IllegalStateException("No blockhash.")

    fun clearMessages() = _state.update { it.copy(statusMessage = null, errorMessage = null) }

    /**
     * homeLoad is the feed job still running, kept so the next loadHome can cancel it.
     */
    private var homeLoad: Job? = null

    /** A newer filter or search replaces the load still running, so a late answer cannot overwrite it. */
    fun loadHome(category: String? = null, query: String? = null) {
        // For example, typing "so" and then "sol" in Explore cancels the "so" load before the
        // "sol" load starts.
        homeLoad?.cancel()
        homeLoad = run {
            // Health is optional: any failure there keeps the old config. The feed call itself
            // must succeed, or run shows its error.
            val config = runCatching { api.health().ok()?.config }.getOrNull()
            // Accepted data that is null falls back to an empty default feed. An empty category
            // list keeps the categories already held.
            val feed = api.campaigns(category, query).ok() ?: CampaignsFeedDto()
            _state.update {
                it.copy(campaigns = feed.campaigns, categories = feed.categories.ifEmpty { it.categories }, stats = feed.stats,
                    solPriceUsd = feed.solPriceUsd, config = config ?: it.config)
            }
        }
    }

    private fun saveSession(auth: AuthVerifyResponse, wallet: String, provider: String) {
        // The token is stored before state changes. onSignedIn then sees it, which lets the
        // polling loop's token check pass.
        sessionStore.saveSession(auth.token, wallet, provider)
        _state.update { it.copy(user = auth.user, walletPublicKey = wallet, selectedProvider = provider, statusMessage = "Signed in.") }
        onSignedIn()
    }

    /**
     * A missing nonce is sent as an empty string. Null verify data counts as a failed sign-in.
     */
    private suspend fun verify(wallet: String, signature: String, nonce: String?, provider: String): AuthVerifyResponse =
        api.verifySignature(mapOf("wallet_address" to wallet, "signature" to signature, "nonce" to (nonce ?: ""), "provider" to provider)).ok()
            ?: throw IllegalStateException("Sign-in was not verified.")

    /** Signs the backend's nonce message in the mobile wallet, verifies it and saves the session. */
    fun connectWallet(sender: ActivityResultSender, provider: String, onSuccess: () -> Unit) = run("Waiting for wallet…") {
        // The holder is handed to fetchConnectAuthMessage together with the connector's argument.
        // verify later reads whatever it holds, which may be null.
        val nonce = Ref.ObjectRef<String?>()
        // The Solana network comes from the loaded config. getOrThrow turns a failed wallet result
        // into an exception that run reports.
        val (wallet, sig) = walletConnector.authorizeAndSignMessage(sender, state.value.config.solanaNetwork) { fetchConnectAuthMessage(it, nonce) }.getOrThrow()
        // onSuccess runs only after the session has been verified and saved.
        saveSession(verify(wallet, sig, nonce.element, provider), wallet, provider)
        onSuccess()
    }

    /** Signs the nonce message with a pasted private key that is never stored. */
    fun connectWithPrivateKey(key: String, onSuccess: () -> Unit) = run("Signing…") {
        val nonce = Ref.ObjectRef<String?>()
        // This follows the same nonce flow, with the pasted key handed to the signer. The session
        // is saved under the provider "private_key".
        val (wallet, sig) = Ed25519EphemeralSigner.authenticateChallengeWithEphemeralKey(key) { fetchEphemeralAuthMessage(it, nonce) }
        saveSession(verify(wallet, sig, nonce.element, "private_key"), wallet, "private_key")
        onSuccess()
    }

    private fun onSignedIn() {
        // The profile fetch runs on its own. Any failure is ignored, and the user stays as it was.
        viewModelScope.launch { runCatching { api.me().ok() }.getOrNull()?.let { u -> _state.update { it.copy(user = u) } } }
        incomingPoll?.cancel()
        incomingPoll = viewModelScope.launch {
            // The loop polls every 3 s until the token is cleared or the scope is cancelled.
            while (isActive && sessionStore.getToken() != null) {
                // data is read without ok(), so a refused envelope, a network failure or null data
                // all count as no incoming call.
                val call = runCatching { api.incomingCall().data }.getOrNull()
                // An accepted call rings on the backend until its screen first polls: it is not offered again.
                _state.update { it.copy(incomingCall = call?.takeIf { c -> c.status == "ringing" && c.callUuid != it.activeCall?.callUuid }) }
                delay(3000L)
            }
        }
    }

    /**
     * Null data sets selectedCampaign to null. Screens that match on id then show nothing.
     */
    fun loadCampaignDetail(id: Long) = run {
        val c = api.campaign(id).ok()
        _state.update { it.copy(selectedCampaign = c) }
    }

    fun reportCampaign(id: Long, reason: String) = run {
        // Only refusal matters here. The report's answer data is not read.
        api.report(ReportRequest("campaign", id, reason)).ok()
        _state.update { it.copy(statusMessage = "Report sent. Thank you.") }
    }

    private suspend fun finishDonation(campaign: CampaignDto, sig: String, donor: String, note: String, onDone: () -> Unit) {
        // A blank note is sent as null. A refused verification throws, and onDone is not called.
        api.verifyDonation(VerifyDonationRequest(campaign.id, sig, donor, note.ifBlank { null })).ok()
        _state.update { it.copy(lastVerifiedTxSignature = sig, statusMessage = "Donation verified.") }
        // loadCampaignDetail launches a separate job, so onDone runs without waiting for the
        // reload.
        loadCampaignDetail(campaign.id)
        onDone()
    }

    /** Donation through the mobile wallet: split (creator/admin) or direct transfer, then verify. */
    fun donateSol(sender: ActivityResultSender, campaign: CampaignDto, amountSol: Double, note: String, onDone: () -> Unit) = run("Approve in your wallet…") {
        // The blockhash is fetched before the wallet opens. A failure there stops the donation
        // with nothing signed.
        val blockhash = recentBlockhash()
        val cfg = state.value.config
        // The connector receives the campaign's recipient, the admin wallet from config, the
        // amount and the blockhash. It returns the signature and the donor's address.
        val (sig, donor) = walletConnector.signAndSendSplitSolDonation(sender, cfg.solanaNetwork, campaign.recipientWallet, cfg.adminWallet, amountSol, blockhash).getOrThrow()
        finishDonation(campaign, sig, donor, note, onDone)
    }

    /** Donation signed with a pasted private key: blockhash, unsigned transaction, sign, send, verify. */
    fun donateWithEphemeralPrivateKey(key: String, campaign: CampaignDto, amountSol: Double, note: String, onDone: () -> Unit) = run("Signing…") {
        // require throws IllegalArgumentException, so a zero or negative amount shows this message
        // and nothing is signed.
        require(amountSol > 0.0) { "Amount in SOL must be greater than 0." }
        val blockhash = recentBlockhash()
        // The signer supplies the public key to buildDonationTransaction together with the
        // campaign, admin wallet, amount and blockhash. It returns the wallet and the signed
        // transaction.
        val (wallet, signedB64) = Ed25519EphemeralSigner.signWireTransactionWithEphemeralKey(key) { pub ->
            buildDonationTransaction(pub, campaign, state.value.config.adminWallet, amountSol, blockhash)
        }
        // The backend sends the signed transaction. A missing signature in its answer stops the
        // flow before verification.
        val sig = api.sendTransaction(SendTransactionRequest(signedB64)).ok()?.txSignature ?: throw IllegalStateException("Transaction not sent.")
        finishDonation(campaign, sig, wallet, note, onDone)
    }

    /**
     * These three loaders turn null data into an empty list.
     */
    fun loadMyCampaigns() = run { _state.update { it.copy(myCampaigns = api.myCampaigns().ok().orEmpty()) } }
    fun loadTransactions() = run { _state.update { it.copy(transactions = api.transactions().ok().orEmpty()) } }
    fun loadNotifications() = run { _state.update { it.copy(notifications = api.notifications().ok().orEmpty()) } }

    fun markNotificationRead(id: Long) = run {
        api.markNotificationRead(id).ok()
        // The local list is updated in place, so the read mark shows without refetching
        // notifications.
        _state.update { s -> s.copy(notifications = s.notifications.map { if (it.id == id) it.copy(isRead = 1) else it }) }
    }

    /** Saves a draft; when the backend asks for the publishing fee, pays it through the wallet and verifies it. */
    fun createCampaign(sender: ActivityResultSender, request: CreateCampaignRequest, onDone: (Long) -> Unit) = run("Saving…") {
        // Null data counts as failure here, since campaignId is needed below.
        val created = api.createCampaign(request).ok() ?: throw IllegalStateException("Campaign not created.")
        val cfg = state.value.config
        // The fee branch runs only when the backend asks for it. It transfers publishingFeeSol to
        // the admin wallet and then verifies the fee. If the wallet or the verification fails, the
        // draft stays saved on the backend, the error is shown and onDone is not called.
        if (created.requiresPublishingFee) {
            val blockhash = recentBlockhash()
            val sig = walletConnector.signAndSendSolTransfer(sender, cfg.solanaNetwork, cfg.adminWallet, cfg.publishingFeeSol, blockhash).getOrThrow()
            api.verifyFee(VerifyFeeRequest(created.campaignId, sig)).ok()
        }
        // My Campaigns is fetched inside this job, so it has finished before onDone navigates to
        // that list.
        _state.update { it.copy(statusMessage = "Campaign saved.", myCampaigns = api.myCampaigns().ok().orEmpty()) }
        onDone(created.campaignId)
    }

    fun editCampaign(id: Long, request: CreateCampaignRequest, onDone: () -> Unit) = run("Saving…") {
        // Null data sets selectedCampaign to null, which hides the edit form until it is reloaded.
        val c = api.editCampaign(id, request).ok()
        _state.update { it.copy(selectedCampaign = c, statusMessage = "Campaign updated.") }
        onDone()
    }

    fun postUpdate(id: Long, request: CreateUpdateRequest) = run {
        api.postUpdate(id, request).ok()
        loadCampaignDetail(id)
    }

    fun initiateCall(campaignId: Long, type: String, onStarted: (CallSessionDto) -> Unit) = run("Calling…") {
        val session = api.initiateCall(InitiateCallRequest(campaignId, type)).ok() ?: throw IllegalStateException("Call not started.")
        _state.update { it.copy(activeCall = session) }
        onStarted(session)
    }

    fun endActiveCall(uuid: String) = run {
        // The envelope is not passed through ok(), so the local call state is cleared even when
        // the backend refuses. A thrown network error skips the clearing.
        api.endCall(uuid)
        _state.update { it.copy(activeCall = null, incomingCall = null) }
    }

    /**
     * This runs synchronously with no network call. It clears incomingCall at once so the dialog
     * closes.
     */
    fun acceptIncomingCall(call: CallSessionDto) = _state.update { it.copy(activeCall = call, incomingCall = null) }

    fun updateSettings(displayName: String, bio: String, callsEnabled: Boolean) = run {
        val u = api.updateProfile(UpdateProfileRequest(displayName, bio, callsEnabled)).ok()
        // Null data keeps the current user.
        _state.update { it.copy(user = u ?: it.user, statusMessage = "Settings saved.") }
    }

    fun blockCaller(wallet: String) = run {
        api.blockWallet(BlockWalletRequest(wallet)).ok()
        _state.update { it.copy(statusMessage = "Blocked $wallet.") }
    }

    fun logout(onLoggedOut: () -> Unit) {
        // Polling is cancelled first so the loop cannot write an incoming call into the reset
        // state.
        incomingPoll?.cancel()
        sessionStore.clearSession()
        // The new state keeps only the public feed data: campaigns, categories, stats and config.
        // User, wallet, calls and lists are dropped. onLoggedOut then runs synchronously.
        _state.value = AppUiState(campaigns = state.value.campaigns, categories = state.value.categories, stats = state.value.stats, config = state.value.config)
        onLoggedOut()
    }
}
