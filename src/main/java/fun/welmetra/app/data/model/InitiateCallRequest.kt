/*
 * Request body that starts a call of a given callType for one campaign, sent with snake_case JSON
 * keys.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class InitiateCallRequest(
    @SerializedName("campaign_id") val campaignId: Long,
    @SerializedName("call_type") val callType: String
)
