/*
 * The content factories MainActivityContent binds to routes that have no route class of their own,
 * the bottom bar and the incoming-call dialog's parts.
 */
package `fun`.welmetra.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.welmetra.app.data.model.CallSessionDto
import `fun`.welmetra.app.data.model.CreateCampaignRequest
import `fun`.welmetra.app.data.model.CreateUpdateRequest
import `fun`.welmetra.app.ui.navigation.Screen
import `fun`.welmetra.app.ui.screens.CampaignCardContent
import `fun`.welmetra.app.ui.screens.CreatorDashboardBody
import `fun`.welmetra.app.ui.screens.DonationConfirmationScreen
import `fun`.welmetra.app.ui.screens.MessageLine
import `fun`.welmetra.app.ui.viewmodel.AppUiState

/**
 * RouteContent has the shape of a navigation route's content: a composable lambda run in the
 * animated content scope and given the back stack entry being shown. Each factory below captures
 * what it needs, such as the activity, the nav controller or a state holder, and returns such a
 * lambda.
 */
typealias RouteContent = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

/**
 * The effect is keyed on Unit, so it runs once when the splash enters composition. Until it
 * navigates away, the splash shows only the app name.
 */
fun SplashContent(activity: MainActivity, navController: NavHostController): RouteContent = {
    LaunchedEffect(Unit) {
        val store = activity.vm.sessionStore
        // The checks run in order. Without onboarding the app goes to Onboarding. With onboarding
        // seen but no stored token it goes to ConnectWallet. With both it goes straight to Home. A
        // stored token therefore does not skip onboarding if the onboarding flag was never set.
        val next = when {
            !store.hasSeenOnboarding() -> Screen.Onboarding.route
            store.getToken() == null -> Screen.ConnectWallet.route
            else -> Screen.Home.route
        }
        // Popping Splash inclusively takes it off the back stack, so Back from the next screen
        // cannot return to the splash and start its effect again.
        navController.navigate(next) { popUpTo(Screen.Splash.route) { inclusive = true } }
    }
    Box(Modifier.fillMaxSize().padding(24.dp)) { Text(activity.getString(R.string.app_name), style = MaterialTheme.typography.headlineLarge) }
}

fun OnboardingContent(activity: MainActivity, navController: NavHostController): RouteContent = {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Welcome", style = MaterialTheme.typography.headlineLarge)
        Text("Fund campaigns with SOL straight from your wallet, follow their updates and call organizers.")
        // The onboarding flag is stored before leaving, so the splash's first check passes on the
        // next launch. Onboarding is popped inclusively, so Back cannot return to it.
        Button(onClick = {
            activity.vm.sessionStore.setOnboardingDone()
            navController.navigate(Screen.ConnectWallet.route) { popUpTo(Screen.Onboarding.route) { inclusive = true } }
        }) { Text("Get Started") }
    }
}

/**
 * The same form serves both create and edit. A null initial starts with blank fields, and a
 * campaign prefills them. onSubmit receives a request built from whatever the fields hold when the
 * button is tapped.
 */
@Composable
private fun CampaignForm(state: AppUiState, initial: `fun`.welmetra.app.data.model.CampaignDto?, submitLabel: String, onSubmit: (CreateCampaignRequest) -> Unit) {
    // Each field's state is keyed on initial. If the edit screen receives a campaign that is not
    // equal to the previous one, for instance after a detail reload that changed it, every field
    // resets to the new values.
    var title by remember(initial) { mutableStateOf(initial?.title ?: "") }
    var description by remember(initial) { mutableStateOf(initial?.description ?: "") }
    // The goal is kept as text so half-typed numbers survive editing. A targetSol of 2.5 shows as
    // "2.5".
    var goal by remember(initial) { mutableStateOf(initial?.targetSol?.toString() ?: "") }
    // Keyed on the categories too: the form may open before the feed has brought them.
    var category by remember(initial, state.categories) { mutableStateOf(initial?.categorySlug ?: state.categories.firstOrNull()?.slug ?: "") }
    // A new campaign defaults its recipient to the connected wallet when one is known.
    var recipient by remember(initial) { mutableStateOf(initial?.recipientWallet ?: state.walletPublicKey ?: "") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(description, { description = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(goal, { goal = it }, label = { Text("Goal (SOL)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(recipient, { recipient = it }, label = { Text("Recipient wallet") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips exist only for categories the state holds. While none are loaded the row is
            // empty and category keeps its initial value.
            state.categories.forEach { c -> FilterChip(selected = c.slug == category, onClick = { category = c.slug }, label = { Text(c.name) }) }
        }
        MessageLine(state)
        // Fields are trimmed before sending. A goal that does not parse as a number, such as
        // "2,5", is sent as 0.0 rather than blocking the submit. The button is disabled while any
        // view model job runs, so a second tap during a save is ignored.
        Button(onClick = {
            onSubmit(CreateCampaignRequest(title = title.trim(), categorySlug = category, targetSol = goal.toDoubleOrNull() ?: 0.0,
                recipientWallet = recipient.trim(), description = description.trim()))
        }, enabled = !state.isLoading) { Text(submitLabel) }
    }
}

fun CreateCampaignContent(activity: MainActivity, navController: NavHostController, state: State<AppUiState>): RouteContent = {
    Column {
        Text("Create Campaign", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineMedium)
        // The campaign id handed to the callback is not used. After the save and any fee payment,
        // the user goes to My Campaigns, and CreateCampaign stays on the back stack below it.
        CampaignForm(state.value, null, "Submit Draft") { req ->
            activity.vm.createCampaign(activity.activityResultSender, req) { navController.navigate(Screen.MyCampaigns.route) }
        }
    }
}

/**
 * A missing id argument reads as 0. The form appears only once selectedCampaign has this id, so a
 * detail left from another campaign never prefills it. Until the load finishes, only the heading
 * shows.
 */
fun EditCampaignContent(activity: MainActivity, navController: NavHostController, state: State<AppUiState>): RouteContent = { back ->
    val id = back.arguments?.getLong("id") ?: 0L
    LaunchedEffect(id) { activity.vm.loadCampaignDetail(id) }
    val c = state.value.selectedCampaign?.takeIf { it.id == id }
    Column {
        Text("Edit Campaign", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineMedium)
        // popBackStack runs only from editCampaign's onDone, which follows a successful save. On
        // failure the user stays here and the error appears in the form's MessageLine.
        if (c != null) CampaignForm(state.value, c, "Save Changes") { req ->
            activity.vm.editCampaign(id, req) { navController.popBackStack() }
        }
    }
}

/**
 * Unlike its neighbours, this factory collects the view model's state itself instead of receiving
 * a State holder.
 */
fun CampaignUpdatesContent(activity: MainActivity, navController: NavHostController): RouteContent = { back ->
    val id = back.arguments?.getLong("id") ?: 0L
    val state by activity.vm.state.collectAsState()
    LaunchedEffect(id) { activity.vm.loadCampaignDetail(id) }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Campaign Updates", style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(title, { title = it }, label = { Text("Update title") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(content, { content = it }, label = { Text("What happened") }, modifier = Modifier.fillMaxWidth())
            MessageLine(state)
            // The button needs both fields non-blank. postUpdate reloads the campaign detail after
            // the backend accepts the update, which refreshes the list below.
            Button(onClick = { activity.vm.postUpdate(id, CreateUpdateRequest(title.trim(), content.trim())); title = ""; content = "" },
                enabled = title.isNotBlank() && content.isNotBlank()) { Text("Post Update") }
        }
        // Updates come from the selected campaign only when its id matches this route. Otherwise
        // the list is empty.
        items(state.selectedCampaign?.takeIf { it.id == id }?.updates.orEmpty()) { u ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text(u.title, style = MaterialTheme.typography.titleMedium); Text(u.content) } }
        }
    }
}

/**
 * The route's id is not read here. The screen draws from the shared state, and its callback pops
 * back.
 */
fun DonationContent(navController: NavHostController, state: State<AppUiState>): RouteContent = {
    DonationConfirmationScreen(state.value) { navController.popBackStack() }
}

/**
 * The transactions are fetched again each time this screen enters composition.
 */
fun TransactionHistoryContent(activity: MainActivity, state: State<AppUiState>): RouteContent = {
    LaunchedEffect(Unit) { activity.vm.loadTransactions() }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Transaction History", style = MaterialTheme.typography.headlineMedium) }
        items(state.value.transactions) { t ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // Each card shows the kind and campaign title, then the amount, token symbol
                    // and status, then the full signature in small type.
                    Text("${t.txKind}: ${t.campaignTitle}", style = MaterialTheme.typography.titleMedium)
                    Text("${t.amountSol} ${t.tokenSymbol} • ${t.status}")
                    Text(t.txSignature, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

fun NotificationsContent(activity: MainActivity, state: State<AppUiState>): RouteContent = {
    LaunchedEffect(Unit) { activity.vm.loadNotifications() }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Notifications", style = MaterialTheme.typography.headlineMedium) }
        // isRead is an int flag, with 0 meaning unread. Tapping an unread card marks it read on
        // the backend. markNotificationRead then sets it to 1 in the local list, so the dot and
        // label change without a reload. Tapping a read card does nothing.
        items(state.value.notifications) { n ->
            Card(Modifier.fillMaxWidth().clickable { if (n.isRead == 0) activity.vm.markNotificationRead(n.id) }) {
                Column(Modifier.padding(12.dp)) {
                    Text((if (n.isRead == 0) "● " else "") + n.title, style = MaterialTheme.typography.titleMedium)
                    Text(n.body)
                    Text(if (n.isRead == 0) "Unread – tap to mark read" else "Read", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

fun MyCampaignsContent(activity: MainActivity, navController: NavHostController, state: State<AppUiState>): RouteContent = {
    LaunchedEffect(Unit) { activity.vm.loadMyCampaigns() }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("My Campaigns", style = MaterialTheme.typography.headlineMedium) }
        items(state.value.myCampaigns) { c ->
            Card(Modifier.fillMaxWidth()) {
                Column {
                    // The card's first callback opens the campaign details and the second opens
                    // its updates. The Edit button below opens the edit route for the same id.
                    CampaignCardContent(c, { navController.navigate(Screen.CampaignDetails.create(it)) }, { navController.navigate(Screen.CampaignUpdates.create(it)) })
                    TextButton(onClick = { navController.navigate(Screen.EditCampaign.create(c.id)) }) { Text("Edit") }
                }
            }
        }
    }
}

/**
 * go turns a route into a no-argument click handler that navigates there. The trailing Unit gives
 * each handler the () -> Unit type the dashboard expects.
 */
fun UserDashboardContent(navController: NavHostController, state: State<AppUiState>): RouteContent = {
    val go = { route: String -> { navController.navigate(route); Unit } }
    @Suppress("UNCHECKED_CAST")
    val dashboard = CreatorDashboardBody(state.value, go(Screen.CreateCampaign.route), go(Screen.MyCampaigns.route),
        go(Screen.TransactionHistory.route), go(Screen.Notifications.route), go(Screen.Settings.route), go(Screen.PrivacyTerms.route), 0) as @Composable () -> Unit
    dashboard()
}

/**
 * Nothing is drawn when show is false. A tab is marked selected when the current route string
 * equals its screen's route.
 */
fun BottomBarContent(show: Boolean, currentRoute: String?, navController: NavHostController): @Composable () -> Unit = {
    if (show) NavigationBar {
        // There are four tabs. launchSingleTop keeps a second tap on the current tab from stacking
        // a copy. popUpTo(Home) drops everything above Home before navigating, so Home stays at
        // the base.
        listOf(Screen.Home to Icons.Default.Home, Screen.Explore to Icons.Default.Search, Screen.CreateCampaign to Icons.Default.Add, Screen.UserDashboard to Icons.Default.Person)
            .forEach { (screen, icon) ->
                NavigationBarItem(selected = currentRoute == screen.route, onClick = {
                    navController.navigate(screen.route) { launchSingleTop = true; popUpTo(Screen.Home.route) }
                }, icon = { Icon(icon, contentDescription = screen.route) })
            }
    }
}

/**
 * Accepting sets activeCall and clears incomingCall before navigating, so the view model's poll
 * stops offering this call. A callType of "video" opens the video route, and any other value opens
 * the audio route. In both cases isCaller is false.
 */
fun IncomingCallConfirmButton(activity: MainActivity, call: CallSessionDto, navController: NavHostController): @Composable () -> Unit = {
    Button(onClick = {
        activity.vm.acceptIncomingCall(call)
        navController.navigate(if (call.callType == "video") Screen.VideoCall.create(call.callUuid, false) else Screen.AudioCall.create(call.callUuid, false))
    }) { Text("Accept") }
}

/**
 * Declining goes through endActiveCall, which ends the call on the backend and clears both
 * activeCall and incomingCall.
 */
fun IncomingCallDismissButton(activity: MainActivity, call: CallSessionDto): @Composable () -> Unit = {
    TextButton(onClick = { activity.vm.endActiveCall(call.callUuid) }) { Text("Decline") }
}

fun IncomingCallTitle(call: CallSessionDto): @Composable () -> Unit = { Text("Incoming ${call.callType} call") }

/**
 * The caller is named by the short wallet, then the full wallet, then "A donor". A missing
 * campaign title reads "your campaign".
 */
fun IncomingCallText(call: CallSessionDto): @Composable () -> Unit = {
    Text("${call.callerShortWallet ?: call.callerWallet ?: "A donor"} is calling about ${call.campaignTitle ?: "your campaign"}.")
}
