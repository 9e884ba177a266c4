/*
 * Holds one transaction entry as Gson reads it from JSON, with SerializedName mapping snake_case
 * keys onto camelCase properties.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The amount arrives as a Double and the creation time stays an unparsed string.
 */
data class TransactionItemDto(
    @SerializedName("tx_kind") val txKind: String,
    @SerializedName("campaign_id") val campaignId: Long,
    @SerializedName("campaign_title") val campaignTitle: String,
    @SerializedName("tx_signature") val txSignature: String,
    val network: String,
    @SerializedName("token_symbol") val tokenSymbol: String,
    @SerializedName("amount_sol") val amountSol: Double,
    val status: String,
    @SerializedName("created_at") val createdAt: String
)
