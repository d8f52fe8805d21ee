package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.ExtensionArtifactType
import com.pelvavo.mobile.model.StudioExtension
import java.io.File

class ExtensionRepository(
    private val root: File,
) {
    private data class SignatureStatus(
        val trusted: Boolean,
        val fingerprint: String?,
    )

    private data class RemoteDownload(
        val url: String,
        val totalBytes: Long,
    )

    private data class InstalledManifest(
        val manifest: ExtensionManifest,
        val root: File,
        val enabled: Boolean,
        val environmentReady: Boolean,
        val trustedPublisher: Boolean,
        val publisherFingerprint: String?,
        val installedArchiveSha256: String?,
    ) {
        val id: String
            get() = manifest.id

        fun toStudioExtension(catalog: StudioExtension? = null): StudioExtension {
            // Catalog text wins for display fields, but version always comes from the manifest,
            // and repositoryUrl and license prefer the manifest.
            return StudioExtension(
                id = manifest.id,
                name = catalog?.name ?: manifest.name,
                version = manifest.version,
                publisher = catalog?.publisher ?: manifest.publisher,
                description = catalog?.description ?: manifest.description,
                category = catalog?.category ?: manifest.category,
                languages = catalog?.languages ?: manifest.languages,
                projectTemplates = catalog?.projectTemplates ?: manifest.projectTemplates,
                // Without catalog data, the size is the sum of the installed files.
                downloadSize = catalog?.downloadSize ?: run {
                    var size = 0L
                    // This walks the whole install tree on every call without catalog data;
                    // directories add nothing.
                    root.walkTopDown().filter { it.isFile }.forEach { size += it.length() }
                    size
                },
                installed = true,
                enabled = enabled,
                environmentReady = environmentReady,
                trustedPublisher = trustedPublisher,
                publisherFingerprint = publisherFingerprint,
                repositoryUrl = manifest.repositoryUrl ?: catalog?.repositoryUrl,
                license = manifest.license ?: catalog?.license,
                statusText = when {
                    // Update status needs a download URL too, and matches the updateAvailable
                    // condition below so label and flag agree.
                    catalog != null && catalog.downloadUrl != null && hasCatalogUpdate(catalog) -> {
                        if (catalog.version != manifest.version) {
                            "发现新版本 ${catalog.version}"
                        } else {
                            "发现扩展更新"
                        }
                    }
                    environmentReady -> "环境完整"
                    else -> "环境文件缺失"
                },
                downloadUrl = catalog?.downloadUrl,
                archiveSha256 = catalog?.archiveSha256,
                artifactType = catalog?.artifactType ?: ExtensionArtifactType.MCEXT,
                updateAvailable = catalog != null && catalog.downloadUrl != null && hasCatalogUpdate(catalog),
                executionTarget = catalog?.executionTarget ?: manifest.executionTarget,
            )
        }

        private fun hasCatalogUpdate(catalog: StudioExtension): Boolean {
            // Any version string difference counts as an update, including an older catalog
            // version, since no ordering is compared.
            if (catalog.version != manifest.version) return true
            val catalogSha = catalog.archiveSha256
            // A null installed hash never equals a catalog hash, so an unknown install hash counts
            // as an update. Case is ignored, so hex hashes in upper or lower case match.
            return catalogSha != null && !catalogSha.equals(installedArchiveSha256, ignoreCase = true)
        }
    }
}
