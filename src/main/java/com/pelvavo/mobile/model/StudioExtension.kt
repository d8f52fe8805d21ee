/*
 * Holds one extension's catalog metadata, install and trust flags, artifact source details and
 * execution target as an immutable value, with a single flag derived from the install state.
 */
package com.pelvavo.mobile.model

data class StudioExtension(
    val id: String,
    val name: String,
    val version: String,
    val publisher: String,
    val description: String,
    val category: ExtensionCategory,
    val languages: Set<ProjectLanguage> = emptySet(),
    val projectTemplates: List<String> = emptyList(),
    val downloadSize: Long = 0L,
    val installed: Boolean = false,
    val enabled: Boolean = false,
    val environmentReady: Boolean = false,
    val builtIn: Boolean = false,
    val trustedPublisher: Boolean = false,
    val publisherFingerprint: String? = null,
    val repositoryUrl: String? = null,
    val license: String? = null,
    val statusNote: String? = null,
    val downloadUrl: String? = null,
    val archiveSha256: String? = null,
    val embeddedAssetPath: String? = null,
    val artifactType: ExtensionArtifactType = ExtensionArtifactType.MCEXT,
    val companionPackageName: String? = null,
    val companionSetupActivity: String? = null,
    val updateAvailable: Boolean = false,
    val executionTarget: ExtensionExecutionTarget = ExtensionExecutionTarget.BOTH
) {
    /**
     * True only when installed, enabled and environmentReady are all true; for example, an
     * installed and enabled extension whose environment is not ready reports false.
     */
    val available: Boolean get() = installed && enabled && environmentReady
}
