/*
 * Carries one campaign update that Gson reads from snake_case JSON.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The amount spent and the funds usage note are nullable, so an update may leave both out.
 */
data class CampaignUpdateDto(
    val id: Long,
    val title: String,
    val content: String,
    @SerializedName("amount_spent_sol") val amountSpentSol: Double? = null,
    @SerializedName("funds_usage_note") val fundsUsageNote: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
)
