/*
 * Offers two connection paths: choosing a Solana provider opens the wallet auth destination for
 * that provider, while the EVM choice goes straight to home.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.ConnectWalletScreen

class ConnectWalletRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The EVM path navigates without popUpTo, so this screen stays beneath home on the back
        // stack, unlike the Solana path once auth succeeds.
        ConnectWalletScreen(
            vm = activity.vm,
            onConnectSolana = remember(navController) {
                { provider: String ->
                    navController.navigate(Screen.WalletAuth.create(provider))
                    Unit
                }
            },
            onConnectEvm = remember(navController) { { navController.navigate(Screen.Home.route); Unit } }
        )
    }
}
