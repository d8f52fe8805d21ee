/*
 * Wraps an SDK scan as a no-argument callback that binds the context and the scanning and
 * installations states and passes them to scanSdks on each call.
 */
package com.pelvavo.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.data.SdkInstallation

internal class ScanSdksAction(
    private val context: Context,
    private val scanning: MutableState<Boolean>,
    private val installations: MutableState<List<SdkInstallation>>
) : () -> Unit {
    override fun invoke(): Unit = scanSdks(context, scanning, installations)
}
