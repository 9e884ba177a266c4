/*
 * Wires the settings screen to the shared UI state and the activity's view model, and supplies a
 * disconnect callback that sends the user back to wallet connection.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.SettingsScreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState

class SettingsScreenRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val stateDelegate: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Reading through the delegate during composition subscribes this route, so SettingsScreen
        // recomposes whenever the state changes.
        val state by stateDelegate
        // Callbacks are remembered per navController, so each recomposition passes the same
        // instance to SettingsScreen.
        SettingsScreen(
            state = state,
            vm = activity.vm,
            onLoggedOut = remember(navController) {
                {
                    // Clear the whole back stack before returning to the wallet connection screen
                    navController.navigate(Screen.ConnectWallet.route) {
                        popUpTo(0) { inclusive = false }
                    }
                    // The explicit Unit keeps the remembered lambda typed as returning Unit.
                    Unit
                }
            }
        )
    }
}
