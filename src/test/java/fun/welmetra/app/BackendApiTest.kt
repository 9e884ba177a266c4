package `fun`.welmetra.app

import com.solana.mobilewalletadapter.clientlib.LocalWallet
import `fun`.welmetra.app.data.model.NonceRequest
import `fun`.welmetra.app.data.remote.WelmetraApi
import `fun`.welmetra.app.wallet.Base58Codec
import `fun`.welmetra.backend.WelmetraBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BackendApiTest {
    @Test
    fun apiClientGetsNonceIsRefusedOnBadSignatureSignsInAndReadsTheSeededFeed() = runBlocking {
        val server = WelmetraBackend.start(0)
        try {
            var token: String? = null
            val api = WelmetraApi.create("http://127.0.0.1:${server.port()}/") { token }
            val kp = newKeyPair()
            val wallet = walletOf(kp)
            val nonce = api.requestNonce(NonceRequest(wallet)).data!!
            fun verify(message: String) = runBlocking {
                api.verifySignature(mapOf("wallet_address" to wallet, "nonce" to nonce.nonce, "provider" to "phantom",
                    "signature" to Base58Codec.encode(LocalWallet.sign(kp, message.toByteArray()))))
            }
            val refused = verify("another message")
            assertFalse(refused.success)
            assertEquals("Signature verification failed.", refused.message)
            assertFalse(api.me().success)

            val auth = verify(nonce.message).data!!
            assertEquals(wallet, auth.user.walletAddress)
            token = auth.token
            assertEquals(wallet, api.me().data!!.walletAddress)
            assertFalse("a nonce signs in once", verify(nonce.message).success)

            val feed = api.campaigns().data!!
            assertEquals(listOf("Surgery for Lena", "Books for a village school", "Shelter roof repair"), feed.campaigns.map { it.title })
            assertEquals(3, feed.stats.activeCampaigns)
            assertEquals(listOf("Books for a village school"), api.campaigns(category = "education").data!!.campaigns.map { it.title })
        } finally {
            server.stop()
        }
    }
}
