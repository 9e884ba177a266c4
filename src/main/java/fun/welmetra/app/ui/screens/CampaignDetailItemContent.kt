/*
 * Renders the top block of a campaign detail list item from a CampaignDto: a cropped header image,
 * category and organizer, an optional tappable location pill, the title, three info chips, a
 * funding progress bar and totals. The class holds the dto, image URL and Context, and Content is
 * an extension on LazyItemScope, so it can only be called inside a lazy list item. The countdown
 * label is remembered state seeded from the dto, then handed both to countdownTicker in a
 * LaunchedEffect and to CountdownChip, so the two share one MutableState. A location tap launches
 * an ACTION_VIEW intent through the held Context.
 */
package `fun`.welmetra.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.ui.theme.OutlineVariant
import `fun`.welmetra.app.ui.theme.Primary30
import `fun`.welmetra.app.ui.theme.Primary40
import `fun`.welmetra.app.ui.theme.PrimaryGreen
import `fun`.welmetra.app.ui.theme.SoftGreen

class CampaignDetailItemContent(
    private val dto: CampaignDto,
    private val imgUrl: String,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content() {
        
        // Coil loads imgUrl at a fixed 210dp height, and Crop fills the full width; the SoftGreen
        // background stays visible wherever no image is drawn.
        AsyncImage(
            model = imgUrl,
            contentDescription = dto.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .background(SoftGreen),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this column all the row width left over after its siblings.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        dto.categoryName,
                        color = Primary40,
                        style = MaterialTheme.typography.labelMedium
                    )

                    // Fall back to the owner name, then the short wallet, when no organizer name is set
                    val orgName = dto.organizerDisplayName.ifBlank {
                        dto.ownerName.ifBlank { dto.shortOwnerWallet }
                    }
                    Text(
                        "Organizer: $orgName",
                        color = Primary30,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Null and blank are treated alike, so the pill appears when either the location text
            // or the maps URL has content.
            if (!dto.locationText.isNullOrBlank() || !dto.locationMapsUrl.isNullOrBlank()) {
                // A non-blank maps URL wins. Otherwise a Maps search URL is built from the encoded
                // text, so "Main St 5" becomes query=Main%20St%205. The text is read with orEmpty
                // only on this fallback path.
                val mapTarget = dto.locationMapsUrl?.takeIf { it.isNotBlank() }
                    ?: "https://www.google.com/maps/search/?api=1&query=${Uri.encode(dto.locationText.orEmpty())}"
                Surface(
                    modifier = Modifier.clickable {
                        // The click lambda captures mapTarget as computed during this composition.
                        openLink(context, mapTarget)
                    },
                    shape = RoundedCornerShape(999.dp),
                    color = SoftGreen,
                    border = BorderStroke(1.dp, OutlineVariant)
                ) {
                    LocationLinkLabel(dto = dto)
                }
            }

            Text(dto.title, style = MaterialTheme.typography.headlineMedium)

            // Keyed on these three fields, the seed label is rebuilt when any of them changes.
            // Closed beats ongoing, and a null daysLeft also shows "Ongoing"; for example,
            // daysLeft 3 gives "3d left".
            val countdownLabel = remember(dto.endsAtIso, dto.isOngoingMode, dto.isClosedByExpiry) {
                mutableStateOf(
                    if (dto.isClosedByExpiry) "Closed"
                    else if (dto.isOngoingMode) "Ongoing"
                    else dto.daysLeft?.let { "${it}d left" } ?: "Ongoing"
                )
            }

            // A change to endsAtIso or isEvergreen, or a new label state, cancels the running
            // ticker coroutine and starts a new one on the current label.
            LaunchedEffect(dto.endsAtIso, dto.isEvergreen, countdownLabel) {
                countdownTicker(dto, countdownLabel)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each of the three chips gets weight(1f), so they split the row width equally.
                // Only the countdown chip has a PrimaryGreen border.
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = SoftGreen,
                    border = BorderStroke(1.dp, OutlineVariant)
                ) {
                    DonationsCountChip(dto = dto)
                }

                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = SoftGreen,
                    border = BorderStroke(1.dp, OutlineVariant)
                ) {
                    MinDonationChip(dto = dto)
                }

                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = SoftGreen,
                    border = BorderStroke(1.dp, PrimaryGreen)
                ) {
                    CountdownChip(countdownLabel = countdownLabel)
                }
            }
            // progressPercent is on a 0–100 scale and is clamped into 0..1: 137.5 gives 1.375,
            // which becomes 1f, and a negative value becomes 0f. The lambda form reads the value
            // when the indicator draws.
            LinearProgressIndicator(
                progress = { (dto.progressPercent / 100.0).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = PrimaryGreen,
                trackColor = SoftGreen
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Four decimals with the default locale, so 1.5 prints as "1.5000 SOL raised", and
                // some locales use a comma separator.
                Text(
                    "${"%.4f".format(dto.raisedSol)} SOL raised",
                    style = MaterialTheme.typography.titleMedium
                )
                // toInt truncates, so 99.9 shows "99%". The label can pass 100 while the bar stays
                // full.
                Text(
                    "${dto.progressPercent.toInt()}%",
                    color = Primary40,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // The goal uses two decimals, while minDonationSol prints through its plain toString.
            Text(
                "Goal: ${"%.2f".format(dto.targetSol)} SOL • Min: ${dto.minDonationSol} SOL • ${dto.verifiedDonationsCount} backers",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
