/*
 * Renders a campaign's donation panel in Compose: a status card when donating is not allowed, five
 * preset SOL amount chips, a free-text amount field, a note field, the description and an optional
 * video button. The caller owns the amount and the note as MutableState values. The chips and the
 * amount field both write the same selectedSol, so the caller reads one final amount. No donation
 * is submitted from here.
 */
package `fun`.welmetra.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.ui.theme.DeepGreen
import `fun`.welmetra.app.ui.theme.OutlineVariant
import `fun`.welmetra.app.ui.theme.SoftGreen

@Composable
fun CampaignDetailAndDonateItem(
    dto: CampaignDto,
    selectedSol: MutableState<String>,
    donorNote: MutableState<String>,
) = Column(
  modifier = Modifier.fillMaxWidth().padding(16.dp),
  verticalArrangement = Arrangement.spacedBy(12.dp),
  horizontalAlignment = Alignment.Start,
) {
  // Donating is allowed only for status "approved" or "published" while isClosedByExpiry() is
  // false. For example, a "published" campaign that has expired gives false and shows the status
  // card.
  val canDonateDetail =
      (dto.status == "approved" || dto.status == "published") && !dto.isClosedByExpiry
  if (!canDonateDetail) {
    Card(
        colors = CardDefaults.cardColors(containerColor = SoftGreen),
        border = BorderStroke(1.dp, OutlineVariant),
    ) {
      Text(
          text =
              when {
                // Completion is checked before expiry, so a campaign that reached its goal and
                // also expired shows Completed.
                dto.status == "completed" || dto.isCompletedByGoal() -> "Status: Completed"
                dto.status == "closed" || dto.isClosedByExpiry -> "Status: Reason (Ended)"
                dto.status == "approved" || dto.status == "published" -> "Status: Open"
                else -> "Status: ${dto.status}"
              },
          modifier = Modifier.padding(12.dp),
      )
    }
  }

  Text(
      "Choose donation amount (Min ${dto.minDonationSol} SOL)",
      style = MaterialTheme.typography.titleLarge,
  )

  // Amounts stay as strings because a chip counts as selected only when its text equals
  // selectedSol exactly. Typing "1.0" in the custom field highlights no chip.
  val amounts = listOf("0.001", "0.01", "0.1", "0.5", "1")
  Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    amounts.forEach { amt ->
      val selected = selectedSol.value == amt
      // weight(1f) gives each of the five chips an equal share of the row width.
      Surface(
          modifier = Modifier.weight(1f).clickable { selectedSol.value = amt },
          shape = RoundedCornerShape(10.dp),
          color = if (selected) DeepGreen else SoftGreen,
          border =
              BorderStroke(
                  1.dp, if (selected) DeepGreen else OutlineVariant
              ),
      ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // The text turns white only on the deep green background of the selected chip.
          val textColor = if (selected) {
            Color.White
          } else {
            Color.Black
          }

          Text(
              amt,
              color = textColor,
              style = MaterialTheme.typography.titleMedium,
          )


          Text(
              "SOL",
              color = textColor,
              style = MaterialTheme.typography.labelSmall,
          )
        }
      }
    }
  }

  // This field edits the same state as the chips, so tapping a chip fills in its text and typing
  // here replaces the chip selection. The decimal keyboard only hints at the input type, and the
  // text is stored as typed.
  OutlinedTextField(
      value = selectedSol.value,
      onValueChange = { value -> selectedSol.value = value },
      label = { Text("Custom amount (SOL)") },
      modifier = Modifier.fillMaxWidth(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
  )
  OutlinedTextField(
      value = donorNote.value,
      onValueChange = { note -> donorNote.value = note },
      label = { Text("Note (optional)") },
      modifier = Modifier.fillMaxWidth(),
  )

  Text(dto.description, style = MaterialTheme.typography.bodyLarge)

  // The cover video is only used as a fallback when it is a web link.
  val videoUrl: String? = dto.youtubeUrl ?: dto.coverVideoUrl?.takeIf { it.startsWith("http") }
  // The ?: fallback applies only when youtubeUrl is null. A blank youtubeUrl therefore hides the
  // button instead of falling back to the cover video.
  if (!videoUrl.isNullOrBlank()) {
    // The context is read during composition because a composition local cannot be read inside the
    // onClick lambda.
    val ctx = LocalContext.current
    OutlinedButton(
        onClick = { openLink(ctx, videoUrl) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(999.dp),
    ) {
      Text("Watch Video")
    }
  }
}
