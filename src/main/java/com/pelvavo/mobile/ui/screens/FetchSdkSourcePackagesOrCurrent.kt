package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.data.SdkSourceInstaller
import java.io.File

// Falls back to the packages already shown when fetching fails
internal fun fetchSdkSourcePackagesOrCurrent(
    sdkRoot: File?,
    sourcePackages: MutableState<List<SdkSourceInstaller.Package>>
): List<SdkSourceInstaller.Package> =
    runCatching { SdkSourceInstaller.fetchPackages(sdkRoot!!) }
        .getOrElse { sourcePackages.value }
