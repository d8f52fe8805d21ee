/*
 * Hosts the Compose UI behind a storage-access gate. The content shows a permission screen until
 * the app can reach shared storage, then the main app with an activity-scoped AppViewModel. Access
 * state is held in Compose state and is re-read in onCreate, in onResume and in both permission
 * result callbacks, so coming back from system settings swaps the screen. Once access exists,
 * onResume asks for notification permission at most once and refreshes the account. Lifecycle and
 * memory callbacks write entries to StudioLog.
 */
package com.pelvavo.mobile

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvavo.mobile.data.StudioLog
import com.pelvavo.mobile.ui.CalneViaApp
import com.pelvavo.mobile.ui.theme.CalneViaTheme
import com.pelvavo.mobile.ui.theme.StudioThemeController
import com.pelvavo.mobile.ui.theme.studioBackground

class MainActivity : ComponentActivity() {
    /**
     * Set only while the main app is composed, so onResume can refresh the account; it stays null
     * while access is missing.
     */
    private var appViewModel: AppViewModel? = null
    /**
     * Backed by mutableStateOf so that any change recomposes setContent and toggles between the
     * permission screen and the app.
     */
    private var workspaceAccessGranted by mutableStateOf(false)
    /**
     * Below Android R, the dialog result is ORed with a fresh check, so access already held
     * elsewhere still counts as granted.
     */
    private val legacyStoragePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        workspaceAccessGranted = granted || hasWorkspaceAccess()
    }
    /**
     * The result code is ignored. Access is re-read directly because the all-files settings screen
     * returns no useful result.
     */
    private val storageSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        workspaceAccessGranted = hasWorkspaceAccess()
        StudioLog.append(
            source = "SYSTEM",
            message = "app-create version=2.0(200) sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER}/${Build.MODEL} workspaceAccess=$workspaceAccessGranted",
            scope = "lifecycle"
        )
    }
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to attach to this activity.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        StudioThemeController.load(this)
        workspaceAccessGranted = hasWorkspaceAccess()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.Transparent.toArgb(), Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.light(
                studioBackground.toArgb(),
                studioBackground.toArgb()
            )
        )
        // The keyboard stays hidden on launch, and the window resizes rather than pans when it
        // opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        setContent {
            CalneViaTheme(mode = StudioThemeController.mode) {
                if (workspaceAccessGranted) {
                    // viewModel() scopes the instance to this activity, so it survives
                    // configuration changes.
                    val viewModel: AppViewModel = viewModel()
                    appViewModel = viewModel
                    CalneViaApp(viewModel)
                } else {
                    WorkspacePermissionScreen(onGrantAccess = ::requestWorkspaceAccess)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        workspaceAccessGranted = hasWorkspaceAccess()
        StudioLog.append("UI", "main-resume workspaceAccess=$workspaceAccessGranted", null, "lifecycle")
        if (workspaceAccessGranted) requestNotificationPermissionOnce()
        appViewModel?.refreshAccount()
    }

    override fun onPause() {
        StudioLog.append("UI", "main-pause finishing=$isFinishing", null, "lifecycle")
        super.onPause()
    }

    override fun onDestroy() {
        StudioLog.append(
            "UI",
            "main-destroy finishing=$isFinishing changingConfigurations=$isChangingConfigurations",
            null,
            "lifecycle"
        )
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        StudioLog.append("SYSTEM", "trim-memory level=$level", null, "memory")
        super.onTrimMemory(level)
    }

    override fun onLowMemory() {
        StudioLog.append("SYSTEM", "low-memory", null, "memory")
        super.onLowMemory()
    }

    /**
     * On Android R and later this needs all-files access; earlier versions only need the
     * WRITE_EXTERNAL_STORAGE runtime permission.
     */
    private fun hasWorkspaceAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    private fun requestWorkspaceAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The first intent opens this app's own all-files toggle. If no activity handles it,
            // the general all-files list is launched instead.
            val appSettings = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:$packageName")
            )
            val fallback = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            try {
                storageSettings.launch(appSettings)
            } catch (_: ActivityNotFoundException) {
                storageSettings.launch(fallback)
            }
        } else {
            legacyStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Runs only on Android 13 and later, and only when the permission is missing.
     */
    private fun requestNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val preferences = getSharedPreferences("calnevia_permissions", MODE_PRIVATE)
        val alreadyAsked = preferences.getBoolean("notification_requested", false)
        if (!alreadyAsked) {
            // The flag is saved before the dialog launches, so a denial or dismissal never
            // triggers a second prompt on later resumes.
            preferences.edit().putBoolean("notification_requested", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
