// Stands in for Google's Android SDK repository https://dl.google.com/android/repository/ as SdkSourceInstaller uses
// it: repository2-3.xml listing the `sources;android-NN` packages a test registers, and each package's source ZIP
// (one top folder "src/"), served with Range support for resumed downloads.
package com.pelvavo.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SdkRepositoryStub : StubServer() {
    class SourcePackage(val apiLevel: Int, val displayName: String, val major: Int, val minor: Int?, val fileName: String, val zip: ByteArray) {
        val path: String get() = "sources;android-$apiLevel"
        val url: String get() = "https://dl.google.com/android/repository/$fileName"
    }

    private val packages = ConcurrentHashMap<Int, SourcePackage>()

    /** Lists `sources;android-[apiLevel]` with a ZIP of [files] (relative path → bytes, under "src/"). */
    fun addSourcePackage(
        apiLevel: Int,
        files: Map<String, ByteArray>,
        major: Int = 1,
        minor: Int? = null,
        displayName: String = "Sources for Android $apiLevel",
    ): SourcePackage = SourcePackage(apiLevel, displayName, major, minor, "sources-${apiLevel}_r%02d.zip".format(major),
        StubServers.zipOf(files, "src/")).also { packages[apiLevel] = it }

    fun addSourcePackage(apiLevel: Int, dir: File): SourcePackage = addSourcePackage(apiLevel, StubServers.filesOf(dir))

    override fun handle(call: StubCall) {
        val name = call.path.removePrefix("/android/repository/")
        // Any method other than GET, HEAD included, gets 404 here, while Google's real download
        // host answers HEAD with the headers a GET would get.
        if (call.method != "GET" || name == call.path) return call.empty(404)
        if (name == "repository2-3.xml") return call.bytes(200, repositoryXml().toByteArray(Charsets.UTF_8), "application/xml")
        val pkg = packages.values.firstOrNull { it.fileName == name } ?: return call.empty(404)
        call.ranged(pkg.zip, "application/zip")
    }

    private fun repositoryXml(): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8" standalone="no"?>""").append('\n')
        append("""<sdk:sdk-repository xmlns:sdk="http://schemas.android.com/sdk/android/repo/repository2/03" """)
        append("""xmlns:common="http://schemas.android.com/repository/android/common/02" """)
        append("""xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">""").append('\n')
        // The listing holds only the source packages a test added. It has no license or channel
        // elements and no other package types, while the real repository2-3.xml carries them and
        // ties each remotePackage to them through uses-license and channelRef.
        packages.values.sortedBy { it.apiLevel }.forEach { pkg ->
            append("""  <remotePackage path="${pkg.path}">""").append('\n')
            append("""    <type-details xsi:type="sdk:sourceDetailsType"><api-level>${pkg.apiLevel}</api-level></type-details>""").append('\n')
            append("    <revision><major>${pkg.major}</major>")
            pkg.minor?.let { append("<minor>$it</minor>") }
            append("</revision>\n")
            append("    <display-name>${pkg.displayName.replace("&", "&amp;").replace("<", "&lt;")}</display-name>\n")
            append("    <archives><archive><complete><size>${pkg.zip.size}</size>")
            append("<checksum type=\"sha1\">${sha1(pkg.zip)}</checksum><url>${pkg.fileName}</url></complete></archive></archives>\n")
            append("  </remotePackage>\n")
        }
        append("</sdk:sdk-repository>\n")
    }

    private fun sha1(bytes: ByteArray) =
        java.security.MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
}
