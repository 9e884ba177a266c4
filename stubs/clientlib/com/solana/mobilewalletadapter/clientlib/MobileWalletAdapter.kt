/*
 * STAND-IN for the Mobile Wallet Adapter clientlib (com.solana.mobilewalletadapter.clientlib),
 * which no package registry serves. Only the members SolanaWalletConnector calls are here. The
 * "wallet" is a local Ed25519 key (JDK signature) that signs messages and transactions for real;
 * with no key installed (LocalWallet.keyPair == null) transact answers NoWalletFound, and a
 * LocalWallet.approve == false answers as if the user cancelled.
 */
package com.solana.mobilewalletadapter.clientlib

import android.net.Uri
import androidx.activity.ComponentActivity
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

class ActivityResultSender(val activity: ComponentActivity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

open class Blockchain(val cluster: String)

object Solana {
    val Mainnet = Blockchain("mainnet-beta")
    val Testnet = Blockchain("testnet")
    val Devnet = Blockchain("devnet")
}

sealed class TransactionResult<out T> {
    data class Success<T>(val payload: T) : TransactionResult<T>()
    data class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
}

class AuthorizationResult(val accounts: List<Account>) {
    class Account(val publicKey: ByteArray)
}

class SignedMessage(val message: ByteArray, val signatures: Array<ByteArray>)
class SignMessagesResult(val messages: Array<SignedMessage>)
class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)

/** The wallet on this device: an Ed25519 key pair, or none. */
object LocalWallet {
    var keyPair: KeyPair? = null
    var approve: Boolean = true
    /** Hands each signed transaction on (the app's backend sends it); returns nothing. */
    var onSignedTransaction: (ByteArray) -> Unit = {}

    fun install(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().also { keyPair = it }

    /** The raw 32-byte public key (the last 32 bytes of the X.509 encoding). */
    fun publicKey(kp: KeyPair): ByteArray = kp.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    fun sign(kp: KeyPair, data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(kp.private); update(data); sign() }
}

class AdapterOperations(private val kp: KeyPair) {
    fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult =
        SignMessagesResult(messages.map { m -> SignedMessage(m, arrayOf(LocalWallet.sign(kp, m))) }.toTypedArray())

    /** Signs each wire transaction's message (after the signature slot) and fills the first slot. */
    fun signAndSendTransactions(transactions: Array<ByteArray>): SignAndSendTransactionsResult =
        SignAndSendTransactionsResult(transactions.map { tx ->
            val sig = LocalWallet.sign(kp, tx.copyOfRange(1 + 64 * tx[0], tx.size))
            val signed = tx.copyOf().also { System.arraycopy(sig, 0, it, 1, 64) }
            LocalWallet.onSignedTransaction(signed)
            sig
        }.toTypedArray())
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    var blockchain: Blockchain = Solana.Mainnet
        private set

    fun setBlockchain(chain: Blockchain) { blockchain = chain }

    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T
    ): TransactionResult<T> {
        val kp = LocalWallet.keyPair ?: return TransactionResult.NoWalletFound("No wallet found.")
        if (!LocalWallet.approve) return TransactionResult.Failure("cancelled", IllegalStateException("Request declined by the wallet."))
        return try {
            val auth = AuthorizationResult(listOf(AuthorizationResult.Account(LocalWallet.publicKey(kp))))
            TransactionResult.Success(AdapterOperations(kp).block(auth))
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: "failed", e)
        }
    }
}
