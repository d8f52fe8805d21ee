/*
 * Installs the build environment against the application context and converts each installer
 * progress update into an AndroidEnvironmentActivationProgress for the caller's callback, which
 * defaults to doing nothing.
 */
package com.calnevia.runtime.gradle

import android.content.Context

class AndroidBuildEnvironmentActivator(context: Context) {

    private val installer = BuildEnvironmentInstaller(BuildEnvironment(context.applicationContext))

    fun install(
        onProgress: (AndroidEnvironmentActivationProgress) -> Unit = {},
    ) {
        installer.install { progress ->
            onProgress(
                AndroidEnvironmentActivationProgress(
                    fraction = progress.fraction,
                    stage = progress.stage,
                    detail = progress.detail,
                ),
            )
        }
    }
}
