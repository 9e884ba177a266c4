/*
 * The app's single activity: owns the view model and the wallet adapter's activity result sender,
 * and shows MainActivityContent inside the app theme.
 */
package `fun`.welmetra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import `fun`.welmetra.app.ui.theme.WelmeTraTheme
import `fun`.welmetra.app.ui.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    val vm: MainViewModel by viewModels()

    // Registered before the activity starts, as activity result launchers must be.
    val activityResultSender = ActivityResultSender(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = MainActivityContent(this)
        setContent { WelmeTraTheme { content() } }
    }
}
