/*
 * Maps execution targets to string ids. fromId trims its input and matches the id
 * case-insensitively, returning BOTH for null or unknown values.
 */
package com.pelvavo.mobile.model

enum class ExtensionExecutionTarget(val id: String) {
    ANDROID_NATIVE("android-native"),
    LINUX_USERSPACE("linux-userspace"),
    BOTH("both");

    companion object {
        fun fromId(value: String?): ExtensionExecutionTarget {
            return entries.firstOrNull { it.id.equals(value?.trim(), ignoreCase = true) } ?: BOTH
        }
    }
}
