/*
 * Holds a light and a dark palette, and CalneViaTheme picks one of them from a StudioThemeMode.
 * Inside composition it builds a Material 3 color scheme from the chosen colors and wraps the
 * content in MaterialTheme. After each successful composition, a SideEffect copies the same colors
 * into the Studio* snapshot-state globals, which the lowercase accessors read, and recolors the
 * system bars of the hosting Activity. Code that reads the globals sees the chosen palette only
 * after CalneViaTheme has composed at least once.
 */
package com.pelvavo.mobile.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Each light color pairs with a Dark* color of the same role below, and CalneViaTheme takes one
 * color from each pair.
 */
private val LightBackground = Color(0xFFF0EAF4)
private val LightSurface = Color(0xFFF7F2F9)
private val LightWhite = Color(0xFFFFFBFF)
private val LightDialogSurface = Color(0xFFF3EDF8)
private val LightFieldSurface = Color(0xFFF9F4FB)
private val LightEditorBackground = Color(0xFFF8F4FA)
private val LightText = Color(0xFF24212A)
private val LightMuted = Color(0xFF716B78)
private val LightBorder = Color(0xFFE1D9E6)
private val LightShadow = Color(0xFFBBB3C1)
private val LightAccent = Color(0xFF3559D4)
private val LightAccentSoft = Color(0xFFE4E8FE)
private val LightSuccess = Color(0xFF277561)
private val LightWarning = Color(0xFF9A651A)
private val LightError = Color(0xFFB24842)

/**
 * Dark palette, used when CalneViaTheme resolves darkTheme to true.
 */
private val DarkBackground = Color(0xFF171A22)
private val DarkSurface = Color(0xFF222631)
private val DarkWhite = Color(0xFFF7F2FA)
private val DarkDialogSurface = Color(0xFF282D39)
private val DarkFieldSurface = Color(0xFF2D3341)
private val DarkEditorBackground = Color(0xFF2B3040)
private val DarkText = Color(0xFFF3F4F7)
private val DarkMuted = Color(0xFFB4BAC8)
private val DarkBorder = Color(0xFF3B4250)
private val DarkShadow = Color(0xFF080A0F)
private val DarkAccent = Color(0xFF91B4FF)
private val DarkAccentSoft = Color(0xFF304873)
private val DarkSuccess = Color(0xFF8BD5B7)
private val DarkWarning = Color(0xFFFFC979)
private val DarkError = Color(0xFFFFB4AB)

/**
 * These globals start on the light palette and are replaced only once CalneViaTheme's SideEffect
 * runs, so reads before the first composition see light colors.
 */
var StudioBackground by mutableStateOf(LightBackground)
var StudioSurface by mutableStateOf(LightSurface)
var StudioWhite by mutableStateOf(LightWhite)
var StudioDialogSurface by mutableStateOf(LightDialogSurface)
var StudioFieldSurface by mutableStateOf(LightFieldSurface)
var StudioEditorBackground by mutableStateOf(LightEditorBackground)
var StudioText by mutableStateOf(LightText)
var StudioMuted by mutableStateOf(LightMuted)
var StudioBorder by mutableStateOf(LightBorder)
var StudioShadow by mutableStateOf(LightShadow)
var StudioAccent by mutableStateOf(LightAccent)
var StudioAccentSoft by mutableStateOf(LightAccentSoft)
var StudioSuccess by mutableStateOf(LightSuccess)
var StudioWarning by mutableStateOf(LightWarning)
var StudioError by mutableStateOf(LightError)

/**
 * Shared corner shape for dialogs; unlike the colors it is fixed and does not change with the
 * mode.
 */
val StudioDialogShape = RoundedCornerShape(30.dp)

// The screens import the palette under these names; they read the current globals (JVM names
// apart from the Studio* getters).
@get:JvmName("studioBackgroundColor") val studioBackground get() = StudioBackground
@get:JvmName("studioSurfaceColor") val studioSurface get() = StudioSurface
@get:JvmName("studioDialogSurfaceColor") val studioDialogSurface get() = StudioDialogSurface
@get:JvmName("studioTextColor") val studioText get() = StudioText
@get:JvmName("studioMutedColor") val studioMuted get() = StudioMuted
@get:JvmName("studioBorderColor") val studioBorder get() = StudioBorder
@get:JvmName("studioAccentColor") val studioAccent get() = StudioAccent
@get:JvmName("studioAccentSoftColor") val studioAccentSoft get() = StudioAccentSoft
@get:JvmName("studioSuccessColor") val studioSuccess get() = StudioSuccess
@get:JvmName("studioWarningColor") val studioWarning get() = StudioWarning

/**
 * Wraps content in the app theme for the given mode; DAY is the default, so callers that pass no
 * mode always get the light palette.
 */
@Composable
fun CalneViaTheme(
    mode: StudioThemeMode = StudioThemeMode.DAY,
    content: @Composable () -> Unit
) {
    // SYSTEM reads the device setting each time this composes, while DAY and NIGHT ignore it; for
    // example, SYSTEM on a device in dark mode gives true and so DarkBackground.
    val darkTheme = when (mode) {
        StudioThemeMode.SYSTEM -> isSystemInDarkTheme()
        StudioThemeMode.DAY -> false
        StudioThemeMode.NIGHT -> true
    }

    // Every role takes its dark or light value from the same flag, so the globals, the Material
    // scheme and the bar colors below always come from one palette.
    val background = if (darkTheme) DarkBackground else LightBackground
    val surface = if (darkTheme) DarkSurface else LightSurface
    val white = if (darkTheme) DarkWhite else LightWhite
    val dialogSurface = if (darkTheme) DarkDialogSurface else LightDialogSurface
    val fieldSurface = if (darkTheme) DarkFieldSurface else LightFieldSurface
    val editorBackground = if (darkTheme) DarkEditorBackground else LightEditorBackground
    val text = if (darkTheme) DarkText else LightText
    val muted = if (darkTheme) DarkMuted else LightMuted
    val border = if (darkTheme) DarkBorder else LightBorder
    val shadow = if (darkTheme) DarkShadow else LightShadow
    val accent = if (darkTheme) DarkAccent else LightAccent
    val accentSoft = if (darkTheme) DarkAccentSoft else LightAccentSoft
    val success = if (darkTheme) DarkSuccess else LightSuccess
    val warning = if (darkTheme) DarkWarning else LightWarning
    val error = if (darkTheme) DarkError else LightError

    // LocalView is read here during composition because the SideEffect lambda is not composable
    // and cannot read composition locals.
    val view = LocalView.current

    // SideEffect runs after every successful composition, so the globals change only once this
    // composition is applied; because they are mutableStateOf state, the write then recomposes
    // readers of the old colors.
    SideEffect {
        StudioBackground = background
        StudioSurface = surface
        StudioWhite = white
        StudioDialogSurface = dialogSurface
        StudioFieldSurface = fieldSurface
        StudioEditorBackground = editorBackground
        StudioText = text
        StudioMuted = muted
        StudioBorder = border
        StudioShadow = shadow
        StudioAccent = accent
        StudioAccentSoft = accentSoft
        StudioSuccess = success
        StudioWarning = warning
        StudioError = error

        // Match the system bars to the current palette
        val window = (view.context as? Activity)?.window
        // The view's context is cast to Activity; when it is not one, for instance a wrapped
        // context, the cast gives null and the bars are left as they are.
        if (window != null) {
            // The status bar is made transparent, while the navigation bar takes the palette
            // background color.
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = background.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A light bar appearance means dark icons, so it is turned on only for the light
            // palette, which keeps the icons readable against the light background.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Both schemes map the same roles and differ only in the on-colors: fixed dark tones in the
    // dark scheme, and the palette white in the light one.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color(0xFF15213B),
            primaryContainer = accentSoft,
            onPrimaryContainer = text,
            secondary = success,
            onSecondary = Color(0xFF07372A),
            background = background,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = dialogSurface,
            onSurfaceVariant = muted,
            error = error,
            onError = Color(0xFF410002),
            outline = border
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = white,
            primaryContainer = accentSoft,
            onPrimaryContainer = text,
            secondary = success,
            onSecondary = white,
            background = background,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = dialogSurface,
            onSurfaceVariant = muted,
            error = error,
            onError = white,
            outline = border
        )
    }

    // Material components inside content read this scheme, and typography stays the Material 3
    // default.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(),
        content = content
    )
}
