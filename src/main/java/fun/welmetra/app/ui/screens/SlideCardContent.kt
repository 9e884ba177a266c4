/*
 * Draws one campaign card for a slider: a fixed-height header with an optional cover image and up
 * to two pill badges, then the title, description, funding progress bar, raised-versus-target
 * amounts and a button. Badge, status and button text come from the SlideCardCoverLabel,
 * SlideCardStatusLabel and SlideCardJoinLabel composables. The only outward effect is the button,
 * which hands the slide's id to the caller's onOpenCampaign callback.
 */
package `fun`.welmetra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import `fun`.welmetra.app.data.model.CampaignDto
import `fun`.welmetra.app.ui.theme.LightGreen
import `fun`.welmetra.app.ui.theme.OutlineVariant
import `fun`.welmetra.app.ui.theme.PrimaryGreen
import `fun`.welmetra.app.ui.theme.SecondaryText
import `fun`.welmetra.app.ui.theme.SoftGreen
import `fun`.welmetra.app.ui.theme.SurfaceWhite

/**
 * Declared as an extension on ColumnScope, so it can only be called from inside a Column.
 * isPendingSlide is supplied by the caller rather than read from slide, and it takes priority over
 * the slide's own flags when picking the status badge.
 */
@Composable
internal fun ColumnScope.SlideCardContent(
    slideImg: String,
    slide: CampaignDto,
    isPendingSlide: Boolean,
    onOpenCampaign: (Long) -> Unit,
) {

    Column {

        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(170.dp)
                    .background(SoftGreen),
            contentAlignment = Alignment.Center,
        ) {

            // A blank image string skips the image entirely, so the SoftGreen header background
            // shows through behind the badges.
            if (slideImg.isNotBlank()) {

                AsyncImage(
                    model = slideImg,
                    contentDescription = slide.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            // A 999.dp corner radius is larger than half of any badge's height, so the corners
            // become fully round pills.
            Surface(
                modifier =
                    Modifier.padding(10.dp)
                        .align(Alignment.TopStart),
                shape = RoundedCornerShape(999.dp),
                color = SurfaceWhite,
                border = BorderStroke(1.dp, OutlineVariant),
            ) {

                SlideCardCoverLabel(slide)
            }

            // The order of these branches sets priority. A slide that is both pending and closed
            // by expiry shows "Pending Approval". One that is closed and also in ongoing mode
            // shows "Project Closed". Null means no top-right badge is drawn.
            val statusCorner =
                when {
                    isPendingSlide -> "Pending Approval"

                    slide.isClosedByExpiry -> "Project Closed"

                    slide.isOngoingMode -> "Ongoing"

                    else -> null
                }

            if (statusCorner != null) {

                // A pending badge gets a pale warm fill, while closed and ongoing badges share the
                // theme's LightGreen.
                val cornerBg =
                    if (isPendingSlide) {
                        Color(0xFFFDF7EA)
                    } else {
                        LightGreen
                    }

                // Only the pending badge gets a border. A null border leaves closed and ongoing
                // badges unoutlined.
                val cornerBorder =
                    if (isPendingSlide) {
                        BorderStroke(
                            1.dp,
                            Color(0xFFE6D3A7),
                        )
                    } else {
                        null
                    }

                Surface(
                    modifier =
                        Modifier.padding(10.dp)
                            .align(Alignment.TopEnd),
                    shape = RoundedCornerShape(999.dp),
                    color = cornerBg,
                    border = cornerBorder,
                ) {

                    SlideCardStatusLabel(
                        isPendingSlide = isPendingSlide,
                        corner = statusCorner,
                    )
                }
            }
        }

        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {

            Text(
                slide.title,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            Text(
                slide.description,
                style = MaterialTheme.typography.bodyMedium,
                color = SecondaryText,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )

            // Turns a 0–100 percentage into the 0–1 fraction the indicator expects, clamped at
            // both ends. For example, 45 becomes 0.45, 130 becomes 1.0, and -5 becomes 0.0. Keying
            // remember on slide builds a new lambda only when the slide value changes.
            val progress: () -> Float =
                remember(slide) {
                    {
                        (slide.progressPercent / 100.0)
                            .toFloat()
                            .coerceIn(0f, 1f)
                    }
                }

            // The lambda form of progress is read when the bar is drawn. The clip applies the pill
            // shape to the track as well as the filled part.
            LinearProgressIndicator(
                progress = progress,
                modifier =
                    Modifier.fillMaxWidth()
                        .height(7.dp)
                        .clip(RoundedCornerShape(999.dp)),
                color = PrimaryGreen,
                trackColor = SoftGreen,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {

                // Raised uses two decimals and target uses one, formatted with the device's
                // default locale. For example, 1.5 and 10.0 render as "1.50 SOL of 10.0 SOL".
                Text(
                    "${"%.2f".format(slide.raisedSol)} SOL of ${"%.1f".format(slide.targetSol)} SOL",
                    style = MaterialTheme.typography.labelMedium,
                )

                // The click lambda is remembered against both the callback and the slide, so it
                // always sends the current slide's id.
                Button(
                    onClick = remember(onOpenCampaign, slide) {
                        { onOpenCampaign(slide.id) }
                    },
                    shape = RoundedCornerShape(999.dp),
                    contentPadding =
                        PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                ) {

                    // The button label depends on the pending flag as well as the slide itself.
                    SlideCardJoinLabel(
                        isPendingSlide = isPendingSlide,
                        slide = slide,
                    )
                }
            }
        }
    }
}
