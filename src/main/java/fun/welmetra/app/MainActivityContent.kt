/*
 * Builds the app's whole Compose UI from one activity: a single nav controller, the view model's
 * state collected as Compose state, an app-wide incoming-call dialog, and a Scaffold whose bottom
 * bar depends on the current route. Each route in the NavHost is bound to a content factory that
 * receives only what it needs: the activity, the nav controller, the state, or some of these.
 * Whenever the state's incomingCall is non-null, the dialog sits on top of any screen. Its empty
 * onDismissRequest means a tap outside or a back press does nothing, so only its buttons act on
 * the call.
 */
package `fun`.welmetra.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import `fun`.welmetra.app.ui.navigation.Screen

class MainActivityContent(
    private val activity: MainActivity
) {

    /**
     * The whole function recomposes when the view model's state changes, because state.value is
     * read here to show or hide the dialog.
     */
    @Composable
    operator fun invoke() {
        // A remembered controller survives recomposition, so the dialog buttons, the bottom bar
        // and the NavHost all act on the same back stack.
        val navController = rememberNavController()

        // Collect ViewModel state
        val state = activity.vm.state.collectAsState()

        // Observe current route for bottom nav visibility
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        // This is null before the NavHost has an entry, and null is not in the list, so the bottom
        // bar stays hidden at that point. For a destination with arguments, this is the route
        // template and not the filled-in path.
        val currentRoute = navBackStackEntry?.destination?.route

        // Routes that should show bottom navigation
        val showBottomBar = currentRoute in listOf(
            Screen.Home.route,
            Screen.Explore.route,
            Screen.CreateCampaign.route,
            Screen.UserDashboard.route
        )

        // --- Global Incoming Call Dialog ---
        state.value.incomingCall?.let { call ->
            AlertDialog(
                onDismissRequest = { },
                confirmButton = IncomingCallConfirmButton(activity, call, navController),
                dismissButton = IncomingCallDismissButton(activity, call),
                title = IncomingCallTitle(call),
                text = IncomingCallText(call)
            )
        }

        // --- MAIN SCAFFOLD ---
        Scaffold(
            bottomBar = BottomBarContent(showBottomBar, currentRoute, navController)
        ) { innerPadding ->

            Box(modifier = Modifier.padding(innerPadding)) {

                // Splash is the first screen shown. The host sits inside padding from the
                // Scaffold, so screens are not drawn under the bottom bar.
                NavHost(
                    navController = navController,
                    startDestination = Screen.Splash.route
                ) {

                    // --- AUTH FLOW ---
                    composable(Screen.Splash.route, content = SplashContent(activity,navController))
                    // Screens built with the activity and the nav controller but no view model
                    // state.
                    composable(Screen.Onboarding.route,content = OnboardingContent(activity,navController))
                    // Takes the same two inputs as onboarding and never reads the collected state.
                    composable(Screen.ConnectWallet.route,content = { ConnectWalletRoute(activity,navController)(this, it) })
                    // The argument is looked up by the name "provider", so that name must match
                    // the placeholder in the WalletAuth route template.
                    composable(
                        Screen.WalletAuth.route,
                        arguments = listOf(navArgument("provider") {
                            // The value is passed through as text, with no parsing.
                            type = NavType.StringType
                        }),
                        content = { WalletAuthRoute(activity,navController,state)(this, it) }
                        )


                    // --- HOME FLOW ---
                    composable(Screen.Home.route,content = { HomeScreenContent(activity,navController,state)(this, it) })
                    // Explore, Home, CreateCampaign and UserDashboard are the only routes that
                    // show the bottom bar.
                    composable(Screen.Explore.route,content = { ExploreCampaignsContent(activity,navController,state)(this, it) })
                    // The "id" segment is parsed as a Long, so a path ending in 42 yields 42L,
                    // while a non-numeric segment does not match this destination.
                    composable(
                        Screen.CampaignDetails.route,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                        content = { CampaignDetailContent(activity,navController,state)(this, it) }
                    )
                    // A route that takes no id and also shows the bottom bar.
                    composable(Screen.CreateCampaign.route,content = CreateCampaignContent(activity,navController,state))
                    // Uses the same Long id argument as the campaign details screen.
                    composable(
                        Screen.EditCampaign.route,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                        content = EditCampaignContent(activity,navController,state)
                    )
                    // Receives the id argument but not the collected state.
                    composable(
                        Screen.CampaignUpdates.route,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                        content = CampaignUpdatesContent(activity,navController)
                    )

                    // The only campaign screen that gets no activity, just navigation and state.
                    composable(
                        Screen.Donation.route,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                        content = DonationContent(navController,state)
                    )

                    // --- EXTRA RAILS ---
                    composable(Screen.TransactionHistory.route,content = TransactionHistoryContent(activity,state))

                    // Dashboard
                    composable(Screen.UserDashboard.route,content = UserDashboardContent(navController,state))

                    // Reached from other screens. It is not one of the bottom bar routes.
                    composable(Screen.MyCampaigns.route,content = MyCampaignsContent(activity,navController,state))
                    // Gets no nav controller, so it cannot navigate through this controller.
                    composable(Screen.Notifications.route, content = NotificationsContent(activity, state))


                    // --- AUDIO CALL SCREEN ---
                    composable(
                        Screen.AudioCall.route,
                        arguments = listOf(
                            navArgument("uuid") { type = NavType.StringType },
                            navArgument("isCaller") { type = NavType.BoolType }
                        ),content = { CallScreenRoute(activity,navController,isVideo = false)(this, it) }
                    )


                    // --- VIDEO CALL SCREEN ---
                    composable(
                        Screen.VideoCall.route,
                        arguments = listOf(
                            navArgument("uuid") { type = NavType.StringType },
                            navArgument("isCaller") { type = NavType.BoolType }
                        ),content = { CallScreenRoute(activity,navController,isVideo = true)(this, it) }
                    )
                    // Not a bottom bar route, so the bar is hidden while this screen is shown.
                    composable(Screen.Settings.route,content = { SettingsScreenRoute(activity,navController,state)(this, it) })

                    // --- PRIVACY & TERMS ---
                    composable(Screen.PrivacyTerms.route,content = { PrivacyAndTermsScreenRoute(navController)(this, it) })
                }
            }
        }
    }
}
