/*
 * Request body that carries a signed transaction as a single string under signed_tx_base64.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class SendTransactionRequest(
    @SerializedName("signed_tx_base64") val signedTxBase64: String
)
