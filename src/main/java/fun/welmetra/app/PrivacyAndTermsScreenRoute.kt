/*
 * Shows the privacy and terms screen, whose back action pops this destination off the navigation
 * stack.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.welmetra.app.ui.screens.PrivacyAndTermsScreen

class PrivacyAndTermsScreenRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // popBackStack returns a Boolean, so the trailing Unit makes the remembered lambda a () ->
        // Unit.
        PrivacyAndTermsScreen(
            onBack = remember(navController) { { navController.popBackStack(); Unit } }
        )
    }
}
