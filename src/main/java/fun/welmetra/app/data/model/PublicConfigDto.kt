/*
 * Gson maps the snake_case keys named in the SerializedName annotations onto this public
 * configuration.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so the constructor can be called with no arguments. The publishing
 * fee is held both in SOL and as a USD reference, and a flag says whether it is enabled.
 */
data class PublicConfigDto(
    @SerializedName("app_name") val appName: String = "HoneyChain",
    @SerializedName("solana_network") val solanaNetwork: String = "mainnet-beta",
    @SerializedName("publishing_fee_enabled") val publishingFeeEnabled: Boolean = false,
    @SerializedName("publishing_fee_sol") val publishingFeeSol: Double = 0.035,
    @SerializedName("publishing_fee_usd_ref") val publishingFeeUsdRef: Double = 5.0,
    @SerializedName("admin_wallet") val adminWallet: String = "",
    @SerializedName("token_name") val tokenName: String = "HoneyFund",
    @SerializedName("token_ticker") val tokenTicker: String = "\$HFUND",
    @SerializedName("token_ca") val tokenCa: String = "XjCwjVfnNVFYBH4TgNP4T1qVzBq5jgaawKrU418pump",
    @SerializedName("platform_announcement") val platformAnnouncement: String = ""
)
