/*
 * Describes one call session, keyed by its UUID and tied to a campaign, with optional wallet and
 * title details.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CallSessionDto(
    @SerializedName("call_uuid")
    val callUuid: String,
    @SerializedName("campaign_id")
    val campaignId: Long,
    @SerializedName("call_type")
    val callType: String,
    @SerializedName("callee_short_wallet")
    val calleeShortWallet: String? = null,
    @SerializedName("caller_wallet")
    val callerWallet: String? = null,
    @SerializedName("caller_short_wallet")
    val callerShortWallet: String? = null,
    @SerializedName("campaign_title")
    val campaignTitle: String? = null,
    val status: String = "ringing"
)
