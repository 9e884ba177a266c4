/*
 * Draws the donate section of a campaign detail screen from values captured at construction: a
 * progress bar with the status text while loading, an error panel when the state holds an error,
 * then a row with the SOL total, its USD estimate and a donate button. The button first clears the
 * view model's messages. It then either resets the caller-owned key input and raises the
 * private-key dialog flag, or starts `donateSol` directly. Both MutableState values belong to the
 * caller, so writes here reach whatever reads them there.
 */
package `fun`.welmetra.app.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.ui.theme.Primary30
import `fun`.welmetra.app.ui.theme.Primary40
import `fun`.welmetra.app.ui.theme.PrimaryGreen
import `fun`.welmetra.app.ui.theme.SecondaryText
import `fun`.welmetra.app.ui.theme.SoftGreen
import `fun`.welmetra.app.ui.viewmodel.AppUiState
import `fun`.welmetra.app.ui.viewmodel.MainViewModel

/**
 * All inputs are fixed per instance, so a new instance is needed whenever state, amounts or
 * eligibility change.
 */
internal class CampaignDetailDonateSection(
    private val state: AppUiState,
    private val model: MainViewModel,
    private val context: Context,
    private val dto: CampaignDto,
    private val onOpenConnectWallet: () -> Unit,
    private val showPrivateKeyDonateDialogState: MutableState<Boolean>,
    private val canDonate: Boolean,
    private val amt: Double,
    private val minReq: Double,
    private val activitySender: ActivityResultSender,
    private val onOpenDonateScreen: (Long) -> Unit,
    private val usdEst: Double,
    private val ephemeralKeyInputState: MutableState<String>,
    private val donorNoteState: MutableState<String>,
) {
    /**
     * Being an `operator fun invoke`, an instance is rendered by calling it like a function, as in
     * `CampaignDetailDonateSection(...)()`.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Copied into a local so the null check below can smart-cast it to a non-null String
            // for `Text`.
            val statusMessage = state.statusMessage
            // Loading with a null message draws nothing here, and a message without loading is not
            // shown either.
            if (state.isLoading && statusMessage != null) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = PrimaryGreen,
                    trackColor = SoftGreen,
                )
                Text(
                    text = statusMessage,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = Primary30,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val err = state.errorMessage
            if (err != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFDF7EA),
                    border = BorderStroke(1.dp, Color(0xFFE6D3A7)),
                ) {
                    // The panel's contents come from `DonateErrorContent`, which gets the same
                    // model, context, campaign, connect callback and dialog flag.
                    DonateErrorContent(err, model, context, dto, onOpenConnectWallet, showPrivateKeyDonateDialogState)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(
                        text = "SOL Total",
                        color = SecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // `String.format` uses the default locale, so 1.23456 shows as "1.235", or
                    // "1,235" where the comma is the decimal separator.
                    Text(
                        text = "%.3f".format(amt) + " SOL",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // For example, 12.5 becomes "≈ $12.50 USD".
                    Text(
                        text = "≈ $" + "%.2f".format(usdEst) + " USD",
                        color = Primary40,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Enabled only if all three hold: donation allowed, not loading, and `amt` at
                // least `minReq`. For example, `amt` 0.05 with `minReq` 0.1 leaves the button
                // disabled.
                Button(
                    onClick = {
                        model.clearMessages()
                        if (state.selectedProvider == "private_key") {
                            // Cleared so the dialog opens without a key typed earlier.
                            ephemeralKeyInputState.value = ""
                            showPrivateKeyDonateDialogState.value = true
                        } else {
                            // Passes the note typed so far and a callback that opens the donate
                            // screen for `dto.id`; `donateSol` decides when that callback runs.
                            model.donateSol(activitySender, dto, amt, donorNoteState.value) { onOpenDonateScreen(dto.id) }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = canDonate && !state.isLoading && amt >= minReq,
                    shape = RoundedCornerShape(999.dp),
                ) {
                    // The label is drawn by `DonateButtonContent` from the campaign and
                    // `canDonate`.
                    DonateButtonContent(dto, canDonate)
                }
            }
        }
    }
}
