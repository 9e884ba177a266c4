package `fun`.welmetra.app.ui.theme

import androidx.compose.ui.graphics.Color

// Lower-case names under which the screens use the same colours.
val primaryGreen = PrimaryGreen
val deepGreen = DeepGreen
val lightGreen = LightGreen
val softGreen = SoftGreen
val surfaceWhite = SurfaceWhite
val backgroundLight = BackgroundLight
val primaryText = PrimaryText
val secondaryText = SecondaryText
val outlineVariant = OutlineVariant
val outlineGray = SecondaryText
val primary30 = Primary30
val primary40 = Primary40
val errorRed = ErrorRed
val secondaryAmber = Color(0xFFB07A00)
