/*
 * Sets up the app's light Material 3 theme. The named colors feed a color scheme, and the text
 * styles make up a typography. WelmeTraTheme passes both to MaterialTheme for the content it
 * wraps. The colors are public so other code can use them directly. The scheme and typography are
 * private, so callers reach them only through MaterialTheme inside this theme.
 */
package `fun`.welmetra.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val PrimaryGreen = Color(0xFF76B900)
val DeepGreen = Color(0xFF5E9200)
val LightGreen = Color(0xFF91D329)
val SoftGreen = Color(0xFFF3F9E9)
val SurfaceWhite = Color(0xFFFFFFFF)
val BackgroundLight = Color(0xFFF7F8F5)
val PrimaryText = Color(0xFF263321)
val SecondaryText = Color(0xFF75816F)
val OutlineVariant = Color(0xFFDAE6D1)
val Primary30 = Color(0xFF304F00)
val Primary40 = Color(0xFF416900)
val ErrorRed = Color(0xFFBA1A1A)
val SecondaryAmber = Color(0xFFB07A00)

/**
 * Roles not set here, such as onTertiary or the surface container tones, keep lightColorScheme's
 * defaults, so only the listed roles carry these colors.
 */
private val WelmeTraColorScheme = lightColorScheme(
  primary = PrimaryGreen,
  onPrimary = SurfaceWhite,
  primaryContainer = SoftGreen,
  onPrimaryContainer = Primary30,
  secondary = DeepGreen,
  onSecondary = SurfaceWhite,
  secondaryContainer = SoftGreen,
  onSecondaryContainer = Primary30,
  tertiary = LightGreen,
  background = BackgroundLight,
  onBackground = PrimaryText,
  surface = SurfaceWhite,
  onSurface = PrimaryText,
  surfaceVariant = SoftGreen,
  onSurfaceVariant = SecondaryText,
  error = ErrorRed,
  onError = SurfaceWhite,
  outline = SecondaryText,
  outlineVariant = OutlineVariant,
)

/**
 * bodyMedium is set to SecondaryText, but bodySmall and the label styles set no color, so those
 * styles take the color of the content around them. bodySmall is the only monospace style. Styles
 * not listed keep Material defaults.
 */
private val WelmeTraTypography = Typography(
  headlineLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp, color = PrimaryText),
  headlineMedium = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp, color = PrimaryText),
  titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, color = PrimaryText),
  titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, color = PrimaryText),
  bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp, color = PrimaryText),
  bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp, color = SecondaryText),
  bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontFamily = FontFamily.Monospace),
  labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
  labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp),
)

/**
 * Wrap content in this so MaterialTheme.colorScheme and MaterialTheme.typography return the values
 * above in every composable nested inside it.
 */
@Composable
fun WelmeTraTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = WelmeTraColorScheme,
    typography = WelmeTraTypography,
    content = content,
  )
}

