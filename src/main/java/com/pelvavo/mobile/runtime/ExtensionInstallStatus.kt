/*
 * Lifecycle states of an extension install, stored by enum name.
 */
package com.pelvavo.mobile.runtime

enum class ExtensionInstallStatus { WAITING, DOWNLOADING, VERIFYING, INSTALLING, COMPLETED, FAILED, PAUSED, CANCELLED }
