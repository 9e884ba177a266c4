package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/** Request body for generating a nonce. */
data class NonceRequest(
    @SerializedName("wallet_address")
    val walletAddress: String
)
