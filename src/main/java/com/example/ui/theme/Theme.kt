/*
 * Defines a dark and a light Material 3 colour scheme, and MyApplicationTheme picks one from the
 * darkTheme flag. The elegant properties are getters that read the current MaterialTheme scheme on
 * each access. Screens using them therefore switch colours with the theme instead of holding fixed
 * values.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Colour roles not set here keep darkColorScheme's defaults, and the light scheme below does the
 * same with lightColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4DD0E1),
    onPrimary = Color(0xFF06242A),
    background = Color(0xFF101318),
    onBackground = Color(0xFFECEFF4),
    surface = Color(0xFF181C23),
    onSurface = Color(0xFFECEFF4),
    surfaceVariant = Color(0xFF222833),
    onSurfaceVariant = Color(0xFFA7B0BE),
    secondaryContainer = Color(0xFF2B3240),
    outline = Color(0xFF5C6778)
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF00727F),
    onPrimary = Color(0xFFFFFFFF),
    background = Color(0xFFF5F7FA),
    onBackground = Color(0xFF14181F),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF14181F),
    surfaceVariant = Color(0xFFE6EAF0),
    onSurfaceVariant = Color(0xFF4A5363),
    secondaryContainer = Color(0xFFDCE3EC),
    outline = Color(0xFF8A94A3)
)

/** The app's colours follow the theme, so every screen reads them from the current scheme. */
val elegantBg: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background
/**
 * Screens use this colour both for accents and for the user's chat bubble, paired with
 * elegantOnPrimary for text on it.
 */
val elegantPrimary: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary
val elegantOnPrimary: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onPrimary
val elegantTextPrimary: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onBackground
val elegantTextSecondary: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val elegantNavBar: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceVariant
val elegantGreyIconBg: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.secondaryContainer
val elegantBorder: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outline

@Composable
fun MyApplicationTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The caller decides darkTheme, and nothing here reads the system setting.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
