/*
 * Holds the reply to campaign creation, read by Gson from snake_case JSON keys.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CreateCampaignResponse(
    @SerializedName("campaign_id") val campaignId: Long,
    val slug: String,
    val status: String,
    @SerializedName("requires_publishing_fee") val requiresPublishingFee: Boolean = false
)
