/*
 * Holds one donation record, with Gson's SerializedName mapping the snake_case JSON keys onto
 * Kotlin properties.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a record can be built with no arguments; confirmationStatus
 * then reads "confirmed", and campaignTitle and donorNote stay null.
 */
data class DonationDto(
    val id: Long = 0,
    @SerializedName("campaign_id")
    val campaignId: Long = 0,
    @SerializedName("campaign_title")
    val campaignTitle: String? = null,
    @SerializedName("donor_wallet")
    val donorWallet: String = "",
    @SerializedName("short_donor_wallet")
    val shortDonorWallet: String = "",
    @SerializedName("tx_signature")
    val txSignature: String = "",
    @SerializedName("amount_sol")
    val amountSol: Double = 0.0,
    @SerializedName("donor_note")
    val donorNote: String? = null,
    @SerializedName("confirmation_status")
    val confirmationStatus: String = "confirmed",
    @SerializedName("created_at")
    val createdAt: String = ""
)
