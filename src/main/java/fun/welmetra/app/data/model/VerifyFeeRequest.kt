/*
 * Pairs a campaign id with a fee transaction signature for a verification call.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class VerifyFeeRequest(
    @SerializedName("campaign_id") val campaignId: Long,
    @SerializedName("tx_signature") val txSignature: String
)
