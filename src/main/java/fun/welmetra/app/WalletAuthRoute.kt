/*
 * Runs the wallet authorization step for the provider named in the route arguments and hands the
 * activity's result sender, current UI state and view model to the screen; success swaps the
 * connection flow for home, and back pops this entry.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.WalletAuthScreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState

class WalletAuthRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val stateDelegate: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A null arguments bundle or a missing provider key falls back to "phantom".
        WalletAuthScreen(
            providerId = back.arguments?.getString("provider") ?: "phantom",
            sender = activity.activityResultSender,
            state = stateDelegate.value,
            vm = activity.vm,
            onAuthSuccess = remember(navController) {
                {
                    navController.navigate(Screen.Home.route) {
                        // Inclusive popping removes ConnectWallet and this auth entry above it, so
                        // pressing back on home does not return to the connection flow.
                        popUpTo(Screen.ConnectWallet.route) { inclusive = true }
                    }
                    Unit
                }
            },
            onBack = remember(navController) { { navController.popBackStack(); Unit } }
        )
    }
}
