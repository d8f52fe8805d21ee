/*
 * Lists the two extension artifact kinds, MCEXT and APK.
 */
package com.pelvavo.mobile.model

enum class ExtensionArtifactType {
    MCEXT,
    APK,
}
