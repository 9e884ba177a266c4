/*
 * Reply with a transaction signature and a network, which default to empty and mainnet-beta.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class SendTransactionResponse(
    @SerializedName("tx_signature") val txSignature: String = "",
    val network: String = "mainnet-beta"
)
