package com.pelvavo.mobile.data

fun appUpdateDecision(
    currentVersionCode: Int,
    release: CalneViaRelease,
): AppUpdateDecision {
    // An equal or older release never prompts, even when forceUpdate is set.
    if (release.versionCode <= currentVersionCode) {
        return AppUpdateDecision(
            false,
            false,
        )
    }
    // Forced if flagged or installed code is below minimum: current 3, minimum 4.
    return AppUpdateDecision(
        true,
        release.forceUpdate || currentVersionCode < release.minimumVersionCode,
    )
}

// Site-relative avatar paths are resolved against the service host.
internal fun normalizeCommunityAvatarUrl(value: String): String {
    val raw = value.trim()
    return when {
        raw.startsWith("http://") || raw.startsWith("https://") -> raw
        raw.startsWith("/") -> "https://www.app-host.example$raw"
        else -> raw
    }
}
