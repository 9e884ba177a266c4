/*
 * Builds the campaign detail and donate destination: it takes the campaign id from the back-stack
 * entry's arguments, reads the current AppUiState, the activity's vm and its activityResultSender,
 * and hands them with four remembered navigation callbacks to CampaignDetailAndDonateScreen. Back
 * pops the stack; the other callbacks push call, donation or wallet routes.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.CampaignDetailAndDonateScreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState

/**
 * Encapsulates the Campaign Detail screen composable creation.
 */
internal class CampaignDetailContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        back: NavBackStackEntry
    ) {
        // Falls back to campaign 1 when the entry carries no arguments
        val id = back.arguments?.getLong("id") ?: 1L

        // popBackStack returns a Boolean, so the trailing Unit makes this lambda a () -> Unit.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        // Picks the route by isVideo: (uuid, true) goes to the VideoCall route and (uuid, false)
        // to the AudioCall route, both built with true as the second argument.
        val onVideoOrAudioCall = remember(navController) {
            { uuid: String, isVideo: Boolean ->
                val route = if (isVideo)
                    Screen.VideoCall.create(uuid, true)
                else
                    Screen.AudioCall.create(uuid, true)
                navController.navigate(route)
                Unit
            }
        }
        // Takes the campaign id as cid from the caller; capturing id here would keep the first id
        // seen, since the lambda is remembered only on navController.
        val onDonate = remember(navController) {
            { cid: Long -> navController.navigate(Screen.Donation.create(cid)); Unit }
        }
        val onConnectWallet = remember(navController) {
            { navController.navigate(Screen.ConnectWallet.route); Unit }
        }

        CampaignDetailAndDonateScreen(
            campaignId = id,
            state = state.value,
            vm = activity.vm,
            activitySender = activity.activityResultSender,
            onBack = onBack,
            onStartCall = onVideoOrAudioCall,
            onOpenDonateScreen = onDonate,
            onOpenConnectWallet = onConnectWallet
        )
    }
}
