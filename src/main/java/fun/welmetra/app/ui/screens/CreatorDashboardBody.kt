/*
 * Wraps a set of dashboard state, six callbacks and a changed value in a function object taking a
 * Composer and an int. This lets them be passed wherever such a two-argument content function is
 * expected.
 */
package `fun`.welmetra.app.ui.screens

import androidx.compose.runtime.Composer
import `fun`.welmetra.app.ui.viewmodel.AppUiState

internal class CreatorDashboardBody(
    private val state: AppUiState,
    private val onCreateCampaign: () -> Unit,
    private val onMyCampaigns: () -> Unit,
    private val onTransactions: () -> Unit,
    private val onNotifications: () -> Unit,
    private val onSettings: () -> Unit,
    private val onPrivacyTerms: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Passes every captured value to creatorDashboardBody in constructor order, then adds the
   * composer and int supplied by the caller.
   */
  override fun invoke(composer: Composer, callerChanged: Int) {
    creatorDashboardBody(state,
        onCreateCampaign,
        onMyCampaigns,
        onTransactions,
        onNotifications,
        onSettings,
        onPrivacyTerms,
        changed,
        composer,
        callerChanged)
  }
}
