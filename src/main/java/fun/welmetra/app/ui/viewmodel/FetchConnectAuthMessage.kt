/*
 * Gets the challenge a wallet must sign when it connects.
 */
package `fun`.welmetra.app.ui.viewmodel

import `fun`.welmetra.app.data.model.NonceRequest
import kotlin.jvm.internal.Ref

// Requests an auth nonce for the wallet, stores the nonce and returns the message to sign.
internal suspend fun MainViewModel.fetchConnectAuthMessage(walletAddress: String, capturedNonce: Ref.ObjectRef<String?>): String {
    // Null response data throws an IllegalStateException instead of returning.
    val nonceResp = api.requestNonce(NonceRequest(walletAddress)).data
        ?: throw IllegalStateException("Failed to fetch auth nonce.")
    // The return value carries only the message, not the nonce.
    capturedNonce.element = nonceResp.nonce
    return nonceResp.message
}
