/*
 * Builds the Explore Campaigns destination by reading the current AppUiState and the activity's vm
 * and passing them, with a remembered campaign-click callback, to ExploreCampaignsScreen.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.ExploreCampaignsScreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState

/**
 * Encapsulates the Explore Campaigns screen composable creation.
 */
internal class ExploreCampaignsContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The id arrives as a lambda argument instead of being captured, so one remembered
        // instance, keyed only on navController, stays correct for every campaign tapped.
        val onCampaignClick = remember(navController) {
            { id: Long ->
                navController.navigate(
                    Screen.CampaignDetails.create(
                        id
                    )
                )
                // Ending with Unit makes the lambda's type (Long) -> Unit whatever navigate
                // returns.
                Unit
            }
        }

        ExploreCampaignsScreen(
            state = state.value,
            vm = activity.vm,
            onCampaignClick = onCampaignClick
        )
    }
}
