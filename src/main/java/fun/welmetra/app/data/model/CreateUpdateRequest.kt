/*
 * Request body for posting an update: title and content are required, the amount spent and usage
 * note optional.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CreateUpdateRequest(
    val title: String,
    val content: String,
    @SerializedName("amount_spent_sol") val amountSpentSol: Double? = null,
    @SerializedName("funds_usage_note") val fundsUsageNote: String? = null
)
