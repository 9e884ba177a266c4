/*
 * Wraps a set of dashboard state, six callbacks and a changed value in a function object taking a
 * Composer and an int. This lets them be passed wherever such a two-argument content function is
 * expected.
 */
package `fun`.welmetra.app.ui.screens

import androidx.compose.runtime.Composer
import `fun`.welmetra.app.ui.viewmodel.AppUiState

internal class CreatorDashboardScreensLambda34(
    private val state: AppUiState,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Passes every captured value to lambda34 in constructor order, then adds the composer and int
   * supplied by the caller.
   */
  override fun invoke(p1: Composer, p2: Int) {
    lambda34(state,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        onAction5,
        onAction6,
        changed,
        p1,
        p2)
  }
}
