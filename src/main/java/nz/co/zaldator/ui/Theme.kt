/*
 * Sets up the app's Material 3 look: light and dark color schemes, a typography that uses a
 * bundled condensed bold font for display and title styles, and extra colors and a monospace style
 * kept outside the schemes. BulwarkTheme picks a scheme from its dark flag and sets the status-bar
 * icon contrast through the window insets controller. It then wraps the content in MaterialTheme
 * and a Surface painted with the scheme background. Two formatters turn elapsed milliseconds and
 * counts into short labels.
 */
package nz.co.zaldator.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import nz.co.zaldator.R

/**
 * Brand colors.
 */
val BeachSand = Color(0xFFF0E2C4)
val BeachSandNight = Color(0xFF0C2229)

/**
 * Any role not listed here keeps the lightColorScheme default, including error, which only the
 * dark scheme overrides.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0E5F66),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC4E8E3),
    onPrimaryContainer = Color(0xFF06363A),
    secondary = Color(0xFF8A5A00),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE6A3),
    onSecondaryContainer = Color(0xFF3A2700),
    background = BeachSand,
    onBackground = Color(0xFF1F2422),
    surface = Color(0xFFFFFCF6),
    onSurface = Color(0xFF1F2422),
    surfaceVariant = Color(0xFFE6D6B4),
    onSurfaceVariant = Color(0xFF574F38),
    outline = Color(0xFFAE9F80),
    outlineVariant = Color(0xFFE0D1B2),
    surfaceContainer = Color(0xFFE8D6B0),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF8FD0C8),
    onPrimary = Color(0xFF00363A),
    primaryContainer = Color(0xFF0E4F55),
    onPrimaryContainer = Color(0xFFC4ECE6),
    secondary = Color(0xFFF4C430),
    onSecondary = Color(0xFF3A2700),
    secondaryContainer = Color(0xFF4E3A00),
    onSecondaryContainer = Color(0xFFFFE6A3),
    background = BeachSandNight,
    onBackground = Color(0xFFE7E2D6),
    surface = Color(0xFF13313A),
    onSurface = Color(0xFFE7E2D6),
    surfaceVariant = Color(0xFF1B3B45),
    onSurfaceVariant = Color(0xFFB9C4C0),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF4A6A72),
    outlineVariant = Color(0xFF22434C),
    surfaceContainer = Color(0xFF0F2930),
)

/** Status sign colors; not part of the color schemes. */
val StatusEnforcing = Color(0xFF2E9E6B)
val StatusObserving = Color(0xFFC9922E)
val StatusOff = Color(0xFFC1443C)

/**
 * Registers only a bold face, so every style that uses this family asks for FontWeight.Bold.
 */
val SignFamily = FontFamily(Font(R.font.barlow_condensed_bold, FontWeight.Bold))

/** Monospace style for technical content. */
val DomainStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.Normal,
    fontSize = 13.sp,
)

/**
 * The with block makes copy and the style names refer to a default Typography, so only the six
 * listed styles differ from Material defaults.
 */
private val AppTypography = with(Typography()) {
    copy(
        displaySmall = displaySmall.copy(fontFamily = SignFamily, fontWeight = FontWeight.Bold),
        headlineMedium = headlineMedium.copy(fontFamily = SignFamily, fontWeight = FontWeight.Bold),
        titleLarge = titleLarge.copy(fontFamily = SignFamily, fontWeight = FontWeight.Bold, fontSize = 24.sp),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.Medium),
        titleSmall = titleSmall.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = labelLarge.copy(fontWeight = FontWeight.Medium),
    )
}

@Composable
fun BulwarkTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // In edit mode, as in layout previews, there is no activity window to change.
    if (!view.isInEditMode) {
        // Dark status-bar icons on the light theme, light icons on the dark theme.
        SideEffect {
            // Requires the view's context to be an Activity; any other context makes this cast
            // throw.
            val activity = view.context as Activity
            WindowCompat.getInsetsController(activity.window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    MaterialTheme(colorScheme = colors, typography = AppTypography) {
        // Children get the scheme background and onBackground as their default content color.
        Surface(color = colors.background, contentColor = colors.onBackground, content = content)
    }
}

// Compact time-ago and count formatting.
fun formatAge(millis: Long): String = when {
    // Integer division truncates, so 119_999 gives "1m ago" and 5_400_000 gives "1h ago"; negative
    // input gives "just now".
    millis < 60_000L -> "just now"
    millis < 3_600_000L -> "${millis / 60_000}m ago"
    millis < 86_400_000L -> "${millis / 3_600_000}h ago"
    else -> "${millis / 86_400_000}d ago"
}

/**
 * For example, 1_234 gives "1.2k", 9_999 rounds to "10.0k", 12_345 gives "12k", 999_999 gives
 * "999k" and 2_500_000 gives "2.5M". String.format uses the default locale, so the decimal mark
 * may be a comma.
 */
fun formatCount(value: Long): String = when {
    value < 1_000L -> "$value"
    value < 10_000L -> "%.1fk".format(value / 1_000.0)
    value < 1_000_000L -> "${(value / 1_000.0).toInt()}k"
    else -> "%.1fM".format(value / 1_000_000.0)
}
