package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/** Response containing a nonce for signing. */
data class NonceResponse(
    @SerializedName("wallet_address")
    val walletAddress: String,
    val nonce: String,
    val message: String
)
