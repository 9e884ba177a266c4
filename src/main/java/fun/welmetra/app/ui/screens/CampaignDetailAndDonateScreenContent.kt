/*
 * Shows a campaign organizer's name, a note about calling, and two buttons that start an audio or
 * video call. The class holds the campaign, the view model and a navigation callback, and its
 * public slot simply delegates to the private Content. Each button asks the view model to start a
 * call of one kind. When that call's lambda receives a session, its callUuid goes to onStartCall
 * together with a flag that is true only for video.
 */
package `fun`.welmetra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.ui.viewmodel.MainViewModel

internal class CampaignDetailAndDonateScreenContent(
    private val dto: CampaignDto,
    private val model: MainViewModel,
    private val onStartCall: (String, Boolean) -> Unit,
) {

    /**
     * Declared as a ColumnScope extension, so callers can only invoke it from inside a Column or
     * another ColumnScope.
     */
    @Composable
    fun ColumnScope.CampaignDetailAndDonateScreenContentSlot() {
        Content()
    }

    @Composable
    private fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                if (dto.ownerName.isBlank()) {
                    dto.shortOwnerWallet
                } else {
                    dto.ownerName
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Call the organizer via encrypted WebRTC without exposing phone numbers.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons read the same callsEnabled flag, so they are always enabled or
                // disabled together, and weight(1f) gives each half of the row.
                OutlinedButton(
                    onClick = {
                        model.initiateCall(dto.id, "audio") { session ->
                            onStartCall(session.callUuid, false)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = dto.callsEnabled,
                    shape = RoundedCornerShape(999.dp)
                ) { Text("Audio Call") }
                // Mirrors the audio button but requests the "video" kind and passes true to
                // onStartCall.
                Button(
                    onClick = {
                        model.initiateCall(dto.id, "video") { session ->
                            onStartCall(session.callUuid, true)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = dto.callsEnabled,
                    shape = RoundedCornerShape(999.dp)
                ) { Text("Video Call") }
            }
        }
    }
}
