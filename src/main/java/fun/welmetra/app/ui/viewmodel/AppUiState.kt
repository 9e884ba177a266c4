/*
 * Holds one immutable snapshot of the screen's data: loading and message flags, the signed-in
 * user, campaign and category lists, transactions, notifications and call sessions. Every field
 * has a default, so an empty instance is a valid starting state, and updates are made by copying
 * it with new values.
 */
package `fun`.welmetra.app.ui.viewmodel

import `fun`.welmetra.app.data.model.CallSessionDto
import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.data.model.CategoryDto
import `fun`.welmetra.app.data.model.NotificationDto
import `fun`.welmetra.app.data.model.PlatformStatsDto
import `fun`.welmetra.app.data.model.PublicConfigDto
import `fun`.welmetra.app.data.model.TransactionItemDto
import `fun`.welmetra.app.data.model.UserDto

/**
 * Nullable fields use null to mean nothing is selected, signed in or in progress, while list
 * fields start empty rather than null.
 */
data class AppUiState(
    val isLoading: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val config: PublicConfigDto = PublicConfigDto(),
    val user: UserDto? = null,
    val selectedProvider: String = "phantom",
    val campaigns: List<CampaignDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val stats: PlatformStatsDto = PlatformStatsDto(),
    val solPriceUsd: Double = 150.0, // Default SOL price in USD
    val selectedCampaign: CampaignDto? = null,
    val myCampaigns: List<CampaignDto> = emptyList(),
    val transactions: List<TransactionItemDto> = emptyList(),
    val notifications: List<NotificationDto> = emptyList(),
    val activeCall: CallSessionDto? = null,
    val incomingCall: CallSessionDto? = null,
    val lastVerifiedTxSignature: String? = null,
    val walletPublicKey: String? = null
)
