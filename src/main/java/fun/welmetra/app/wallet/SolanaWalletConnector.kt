package `fun`.welmetra.app.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.Blockchain
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Native mobile-wallet sign path using Solana Mobile Wallet Adapter.
 */
class SolanaWalletConnector {
  private val identity = ConnectionIdentity(
    identityUri = "https://dapp.example".toUri(),
    iconUri = "assets/img/logo.png".toUri(),
    identityName = "ExampleDapp"
  )

  private val mwaClient = MobileWalletAdapter(connectionIdentity = identity).apply {
    setBlockchain(Solana.Mainnet)
  }

  private fun blockchainForNetwork(network: String): Blockchain {
    return when (network.lowercase()) {
      "mainnet", "mainnet-beta" -> Solana.Mainnet
      "testnet" -> Solana.Testnet
      else -> Solana.Devnet
    }
  }

  suspend fun authorizeAndSignMessage(
    sender: ActivityResultSender,
    network: String = "mainnet-beta",
    messageProvider: suspend (walletBase58: String) -> String
  ): Result<Pair<String, String>> {
    var signedWallet = ""
    var signedSigBase58 = ""
    mwaClient.setBlockchain(blockchainForNetwork(network))

    val result = mwaClient.transact(sender) { authResult ->
      val account = authResult.accounts.firstOrNull() ?: error("No wallet account returned by mobile wallet.")
      val walletBytes = account.publicKey
      signedWallet = Base58Codec.encode(walletBytes)

      val challenge = messageProvider(signedWallet)
      val signResult = signMessagesDetached(
        arrayOf(challenge.toByteArray(Charsets.UTF_8)),
        arrayOf(walletBytes)
      )
      val signature = signResult.messages
        .firstOrNull()
        ?.signatures
        ?.firstOrNull()
      if (signature == null) {
        error("Wallet did not return a signature.")
      }
      signedSigBase58 = Base58Codec.encode(signature)
    }

    return when (result) {
      is TransactionResult.Success -> Result.success(signedWallet to signedSigBase58)
      is TransactionResult.NoWalletFound -> Result.failure(
        IllegalStateException("No compatible mobile wallet app found. Install Phantom or Solflare to connect directly, or sign in with Private Key.")
      )
      is TransactionResult.Failure -> Result.failure(result.e)
    }
  }

  suspend fun signAndSendSolTransfer(
    sender: ActivityResultSender,
    network: String = "mainnet-beta",
    toWalletBase58: String,
    amountSol: Double,
    recentBlockhashBase58: String
  ): Result<String> {
    val lamports = Math.round(amountSol * 1_000_000_000.0)
    require(lamports > 0L) { "Amount in SOL must be greater than 0." }
    mwaClient.setBlockchain(blockchainForNetwork(network))

    var txSigBase58 = ""
    val result = mwaClient.transact(sender) { authResult ->
      val account = authResult.accounts.firstOrNull() ?: error("No wallet account returned by mobile wallet.")
      val fromPubkey = account.publicKey
      val tx = buildSystemTransferTransaction(
        fromPubkey = fromPubkey,
        toPubkey = Base58Codec.decode(toWalletBase58),
        lamports = lamports,
        recentBlockhash = Base58Codec.decode(recentBlockhashBase58)
      )
      val signAndSend = signAndSendTransactions(arrayOf(tx))
      val signature = signAndSend.signatures.firstOrNull() ?: error("Wallet did not return a transaction signature.")
      txSigBase58 = Base58Codec.encode(signature)
    }

    return when (result) {
      is TransactionResult.Success -> Result.success(txSigBase58)
      is TransactionResult.NoWalletFound -> Result.failure(
        IllegalStateException("Install a compatible wallet app to approve SOL transfers.")
      )
      is TransactionResult.Failure -> Result.failure(result.e)
    }
  }

  /**
   * Campaign payout: 80% creator, 20% admin platform wallet
   * (see [buildUnsignedSplitOrDirectTransaction]).
   */
  suspend fun signAndSendSplitSolDonation(
    sender: ActivityResultSender,
    network: String = "mainnet-beta",
    creatorWalletBase58: String,
    adminWalletBase58: String,
    totalSol: Double,
    recentBlockhashBase58: String
  ): Result<Pair<String, String>> {
    val totalLamports = Math.round(totalSol * 1_000_000_000.0)
    require(totalLamports > 0L) { "Amount in SOL must be greater than 0." }
    mwaClient.setBlockchain(blockchainForNetwork(network))

    var donorWalletBase58 = ""
    var txSigBase58 = ""
    val result = mwaClient.transact(sender) { authResult ->
      val account = authResult.accounts.firstOrNull() ?: error("No wallet account selected in mobile wallet.")
      val fromPubkey = account.publicKey
      donorWalletBase58 = Base58Codec.encode(fromPubkey)
      val tx = buildUnsignedSplitOrDirectTransaction(
        fromPubkey = fromPubkey,
        creatorWalletBase58 = creatorWalletBase58,
        adminWalletBase58 = adminWalletBase58,
        totalSol = totalSol,
        recentBlockhashBase58 = recentBlockhashBase58
      )
      val signAndSend = signAndSendTransactions(arrayOf(tx))
      val signature = signAndSend.signatures.firstOrNull()
        ?: error("Wallet did not return a transaction signature.")
      txSigBase58 = Base58Codec.encode(signature)
    }

    return when (result) {
      is TransactionResult.Success -> Result.success(txSigBase58 to donorWalletBase58)
      is TransactionResult.NoWalletFound -> Result.failure(
        IllegalStateException("No compatible mobile wallet app found. Install Phantom/Solflare or use Open in Wallet Browser below.")
      )
      is TransactionResult.Failure -> Result.failure(result.e)
    }
  }

  /**
   * Deep-link into an in-app wallet browser session on the campaign page.
   */
  fun openCampaignInWalletBrowser(
    context: Context,
    provider: String,
    campaignId: Long
  ) {
    val targetUrl = "https://dapp.example/campaign.php?id=$campaignId"
    val uri = when (provider) {
      "phantom" -> "https://phantom.app/ul/browse/${Uri.encode(targetUrl)}?ref=${Uri.encode("https://dapp.example")}"
      "metamask" -> "https://metamask.app.link/dapp/dapp.example/campaign.php?id=$campaignId"
      else -> "https://phantom.app/ul/browse/${Uri.encode(targetUrl)}?ref=${Uri.encode("https://dapp.example")}"
    }
    context.startActivity(Intent(Intent.ACTION_VIEW, uri.toUri()))
  }

  fun openWalletInstallPage(context: Context, provider: String) {
    val uri = when (provider) {
      "metamask" -> "https://metamask.io/download/"
      else -> "https://phantom.app/download"
    }
    context.startActivity(Intent(Intent.ACTION_VIEW, uri.toUri()))
  }

  /**
   * Build unsigned transaction bytes for the wallet to sign.
   *
   * If [adminWalletBase58] is blank or equals [creatorWalletBase58], sends 100% to creator.
   * Otherwise splits 80% creator / 20% admin platform wallet.
   */
  fun buildUnsignedSplitOrDirectTransaction(
    fromPubkey: ByteArray,
    creatorWalletBase58: String,
    adminWalletBase58: String,
    totalSol: Double,
    recentBlockhashBase58: String
  ): ByteArray {
    val totalLamports = Math.round(totalSol * 1_000_000_000.0)
    require(totalLamports > 0L) { "Amount in SOL must be greater than 0." }
    val blockhash = Base58Codec.decode(recentBlockhashBase58)
    return if (adminWalletBase58.isNotBlank() && creatorWalletBase58 != adminWalletBase58) {
      val creatorLamports = (totalLamports * 80) / 100
      val adminLamports = totalLamports - creatorLamports
      buildSplitTransferTransaction(
        fromPubkey = fromPubkey,
        creatorPubkey = Base58Codec.decode(creatorWalletBase58),
        adminPubkey = Base58Codec.decode(adminWalletBase58),
        creatorLamports = creatorLamports,
        adminLamports = adminLamports,
        recentBlockhash = blockhash
      )
    } else {
      buildSystemTransferTransaction(
        fromPubkey = fromPubkey,
        toPubkey = Base58Codec.decode(creatorWalletBase58),
        lamports = totalLamports,
        recentBlockhash = blockhash
      )
    }
  }

  private fun buildSystemTransferTransaction(
    fromPubkey: ByteArray,
    toPubkey: ByteArray,
    lamports: Long,
    recentBlockhash: ByteArray
  ): ByteArray {
    val systemProgramId = ByteArray(32)

    val accounts = mutableListOf<ByteArray>()
    accounts.add(fromPubkey)
    val toIndex = if (java.util.Arrays.equals(toPubkey, fromPubkey)) {
      0
    } else {
      accounts.add(toPubkey)
      accounts.lastIndex
    }
    val programIndex = accounts.size
    accounts.add(systemProgramId)

    val instructionData = ByteBuffer.allocate(4 + 8)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(2)
      .putLong(lamports)
      .array()

    val message = ByteArrayOutputStream().apply {
      write(byteArrayOf(1, 0, 1)) // header: 1 signer, 0 read-only signed, 1 read-only unsigned (the system program)
      write(accounts.size)
      accounts.forEach { write(it) }
      write(recentBlockhash)
      write(1)
      write(programIndex)
      write(2)
      write(0)
      write(toIndex)
      write(instructionData.size)
      write(instructionData)
    }.toByteArray()

    return ByteArrayOutputStream().apply {
      write(1)
      write(ByteArray(64))
      write(message)
    }.toByteArray()
  }

  private fun buildSplitTransferTransaction(
    fromPubkey: ByteArray,
    creatorPubkey: ByteArray,
    adminPubkey: ByteArray,
    creatorLamports: Long,
    adminLamports: Long,
    recentBlockhash: ByteArray
  ): ByteArray {
    val systemProgramId = ByteArray(32) // 11111111111111111111111111111111

    val accounts = mutableListOf<ByteArray>()

    // signer/source
    accounts.add(fromPubkey)

    // destination indices (dedupe if same account)
    val creatorIndex = if (java.util.Arrays.equals(creatorPubkey, fromPubkey)) {
      0
    } else {
      accounts.add(creatorPubkey)
      accounts.lastIndex
    }

    val adminIndex = when {
      java.util.Arrays.equals(adminPubkey, fromPubkey) -> 0
      java.util.Arrays.equals(adminPubkey, creatorPubkey) -> creatorIndex
      else -> {
        accounts.add(adminPubkey)
        accounts.lastIndex
      }
    }

    // program id
    val programIndex = accounts.size
    accounts.add(systemProgramId)

    val creatorData = ByteBuffer.allocate(4 + 8)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(2) // system transfer instruction id
      .putLong(creatorLamports)
      .array()
    val adminData = ByteBuffer.allocate(4 + 8)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(2) // system transfer instruction id
      .putLong(adminLamports)
      .array()

    val message = ByteArrayOutputStream().apply {
      write(byteArrayOf(1, 0, 1)) // header: 1 signer, 0 read-only signed, 1 read-only unsigned (the system program)

      write(accounts.size)
      accounts.forEach { write(it) }
      write(recentBlockhash)

      // 2 instructions
      write(2)

      // ix #1 (creator)
      write(programIndex)
      write(2)
      write(0) // from
      write(creatorIndex) // to
      write(creatorData.size)
      write(creatorData)

      // ix #2 (admin)
      write(programIndex)
      write(2)
      write(0) // from
      write(adminIndex) // to
      write(adminData.size)
      write(adminData)
    }.toByteArray()

    return ByteArrayOutputStream().apply {
      // 1 signature placeholder for wallet signing
      write(1)
      write(ByteArray(64))
      write(message)
    }.toByteArray()
  }
}
