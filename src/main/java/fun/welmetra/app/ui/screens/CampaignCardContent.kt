/*
 * Renders the body of one campaign card: its title, an uppercased status with raised and target
 * SOL, a Details button and, for some statuses, an Update button. Each button hands the campaign
 * id to its callback.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `fun`.welmetra.app.data.model.CampaignDto
import java.util.Locale

@Composable
internal fun ColumnScope.CampaignCardContent(
    c: CampaignDto,
    onOpenDetail: (Long) -> Unit,
    onOpenUpdate: (Long) -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(c.title, style = MaterialTheme.typography.titleMedium)
        // Locale.ROOT keeps the uppercasing the same whatever the device language, so "approved"
        // always shows as APPROVED.
        Text(
            "Status: ${c.status.uppercase(Locale.ROOT)} \u2022 ${c.raisedSol} / ${c.targetSol} SOL",
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying remember on the callback and campaign rebuilds the click lambda only when
            // either one changes.
            OutlinedButton(
                onClick = remember(onOpenDetail, c) { { onOpenDetail(c.id) } },
                shape = roundedShape(),
            ) {
                Text("Details")
            }
            // Updates are only offered for campaigns in one of these states
            if (listOf("approved", "published", "completed").contains(c.status)) {
                Button(
                    onClick = remember(onOpenUpdate, c) { { onOpenUpdate(c.id) } },
                    shape = roundedShape(),
                ) {
                    Text("Update")
                }
            }
        }
    }
}

@Composable
private fun roundedShape() = RoundedCornerShape(999.dp)
