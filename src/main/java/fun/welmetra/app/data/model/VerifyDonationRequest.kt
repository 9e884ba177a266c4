/*
 * Sends a donation's transaction signature with its campaign id and donor wallet for checking; the
 * note defaults to null, so Gson omits it.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class VerifyDonationRequest(
    @SerializedName("campaign_id")   val campaignId:  Long,
    @SerializedName("tx_signature")  val txSignature: String,
    @SerializedName("donor_wallet")  val donorWallet: String,
    @SerializedName("donor_note")    val donorNote:   String? = null
)
