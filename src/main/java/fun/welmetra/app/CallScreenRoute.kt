/*
 * Builds the call destination from the back-stack entry's arguments and the activity's view model;
 * ending the call pops this entry off the stack.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.welmetra.app.ui.screens.CallScreen

class CallScreenRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val isVideo: Boolean
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A null arguments bundle gives an empty uuid and isCaller true, but a bundle without the
        // isCaller key gives false, since Bundle.getBoolean defaults to false.
        CallScreen(
            callUuid = back.arguments?.getString("uuid") ?: "",
            isVideo = isVideo,
            isCaller = back.arguments?.getBoolean("isCaller") ?: true,
            vm = activity.vm,
            onCallEnded = remember(navController) { { navController.popBackStack(); Unit } }
        )
    }
}
