/*
 * Gson maps the snake_case JSON keys onto these platform totals, and each field defaults to zero.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class PlatformStatsDto(
    @SerializedName("active_campaigns") val activeCampaigns: Int = 0,
    @SerializedName("total_raised_sol") val totalRaisedSol: Double = 0.0,
    @SerializedName("total_verified_donations") val totalVerifiedDonations: Int = 0
)
