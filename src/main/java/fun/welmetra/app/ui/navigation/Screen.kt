/*
 * The app's navigation routes. Routes with arguments carry their placeholders in the template and
 * a create(...) helper that fills them in.
 */
package `fun`.welmetra.app.ui.navigation

/**
 * Every route is a fixed string. Routes with braces are templates that the nav graph matches, and
 * their create helpers build the concrete path. For example, CampaignDetails.create(42) gives
 * "campaign/42".
 */
sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Onboarding : Screen("onboarding")
    data object ConnectWallet : Screen("connect_wallet")
    data object WalletAuth : Screen("wallet_auth/{provider}") {
        fun create(provider: String) = "wallet_auth/$provider"
    }
    data object Home : Screen("home")
    data object Explore : Screen("explore")
    /**
     * The id placeholder takes the Long passed to create. EditCampaign, CampaignUpdates and
     * Donation follow the same pattern under their own prefixes.
     */
    data object CampaignDetails : Screen("campaign/{id}") {
        fun create(id: Long) = "campaign/$id"
    }
    data object CreateCampaign : Screen("create_campaign")
    data object EditCampaign : Screen("edit_campaign/{id}") {
        fun create(id: Long) = "edit_campaign/$id"
    }
    data object CampaignUpdates : Screen("campaign_updates/{id}") {
        fun create(id: Long) = "campaign_updates/$id"
    }
    data object Donation : Screen("donation/{id}") {
        fun create(id: Long) = "donation/$id"
    }
    data object TransactionHistory : Screen("transactions")
    data object UserDashboard : Screen("dashboard")
    data object MyCampaigns : Screen("my_campaigns")
    data object Notifications : Screen("notifications")
    /**
     * isCaller is written into the path as "true" or "false". For example, create("abc", false)
     * gives "audio_call/abc/false".
     */
    data object AudioCall : Screen("audio_call/{uuid}/{isCaller}") {
        fun create(uuid: String, isCaller: Boolean) = "audio_call/$uuid/$isCaller"
    }
    data object VideoCall : Screen("video_call/{uuid}/{isCaller}") {
        fun create(uuid: String, isCaller: Boolean) = "video_call/$uuid/$isCaller"
    }
    data object Settings : Screen("settings")
    data object PrivacyTerms : Screen("privacy_terms")
}
