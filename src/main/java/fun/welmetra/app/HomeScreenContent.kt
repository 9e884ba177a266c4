/*
 * Builds the Home destination: each composition reads the latest AppUiState and the activity's vm,
 * wraps three navigation actions in remembered lambdas, and passes them all to HomeScreen.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.HomeScreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState

/**
 * Encapsulates the Home screen composable creation.
 */
internal class HomeScreenContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reading state.value here subscribes this composition to the State, so each new
        // AppUiState recomposes HomeScreen with it.
        val currentState = state.value

        // Keyed on navController, so the same lambda instances survive recomposition and are
        // rebuilt only if a different controller is passed; e.g. id 7 navigates to whatever route
        // CampaignDetails.create(7) returns.
        val onCampaignClick = remember(navController) {
            { id: Long ->
                navController.navigate(Screen.CampaignDetails.create(id))
                Unit
            }
        }
        val onConnectWallet = remember(navController) {
            { navController.navigate(Screen.ConnectWallet.route); Unit }
        }
        val onNotifications = remember(navController) {
            { navController.navigate(Screen.Notifications.route); Unit }
        }

        HomeScreen(
            state = currentState,
            vm = activity.vm,
            onCampaignClick = onCampaignClick,
            onConnectWallet = onConnectWallet,
            onNotifications = onNotifications
        )
    }
}
