/*
 * Bundles the campaigns feed: campaigns, categories, platform stats and the SOL price in US
 * dollars.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CampaignsFeedDto(
    val campaigns: List<CampaignDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    @SerializedName("sol_price_usd")
    val solPriceUsd: Double = 150.0,
    val stats: PlatformStatsDto = PlatformStatsDto(),
)
