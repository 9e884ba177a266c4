/*
 * Fetches the server's sign-in challenge for a wallet before it is signed.
 */
package `fun`.welmetra.app.ui.viewmodel

import `fun`.welmetra.app.data.model.NonceRequest
import kotlin.jvm.internal.Ref

// Requests an auth nonce for the wallet, stores the nonce and returns the message to sign.
internal suspend fun MainViewModel.fetchEphemeralAuthMessage(walletAddress: String, capturedNonce: Ref.ObjectRef<String?>): String {
    // Null response data stops the flow with an IllegalStateException.
    val nonceResp = api.requestNonce(NonceRequest(walletAddress)).data
        ?: throw IllegalStateException("Failed to fetch auth nonce.")
    // The caller receives the nonce only through this Ref holder.
    capturedNonce.element = nonceResp.nonce
    return nonceResp.message
}
