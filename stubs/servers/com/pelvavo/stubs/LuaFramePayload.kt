// Stands in for the Lua Android extension's payload (calnevia.lua.android, payload/runtime/frame.apk), which is a
// device download: a frame APK that Debian's aapt packages here from a small manifest (and one string) carrying the template names
// that BinaryAndroidManifestPatcher replaces, plus the runtime entries MobileApkBuilder requires. The Lua modules are
// two-line sources; libluajava.so and classes.dex are empty placeholders (nothing runs the built APK here).
package com.pelvavo.stubs

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object LuaFramePayload {
    private const val MANIFEST = """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.calnevia.runtime" android:versionCode="1" android:versionName="1.0">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34" />
    <application android:label="CalneVia Runtime">
        <meta-data android:name="calnevia.signing" android:value="CALNEVIA_SIGNING_CERT_SHA256" />
    </application>
</manifest>
"""
    private val entries = mapOf(
        "lua/import.lua" to "local import = {}\nreturn import\n",
        "lua/loadlayout.lua" to "return function(layout) return layout end\n",
        "lib/armeabi-v7a/libluajava.so" to "",
        "lib/arm64-v8a/libluajava.so" to "",
        "classes.dex" to "",
    )

    /** Installs the payload as the extension's version 1.0.0 in the app's extension folder. */
    fun install(context: Context): File {
        val frame = File(context.filesDir, "extensions/calnevia.lua.android/1.0.0/payload/runtime/frame.apk")
        frame.parentFile!!.mkdirs()
        val work = File(context.cacheDir, "frame-src").apply { mkdirs() }
        val manifest = File(work, "AndroidManifest.xml").apply { writeText(MANIFEST) }
        // One string resource, so that aapt writes the resource table the builder requires.
        File(work, "res/values").mkdirs()
        File(work, "res/values/strings.xml").writeText("<resources><string name=\"runtime_name\">CalneVia Runtime</string></resources>")
        val packaged = File(work, "frame.ap_")
        val framework = System.getenv("ANDROID_FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-S", File(work, "res").path, "-I", framework, "-F", packaged.path)
            .redirectErrorStream(true).start()
        val output = aapt.inputStream.bufferedReader().readText()
        check(aapt.waitFor() == 0) { "aapt: $output" }
        ZipOutputStream(frame.outputStream()).use { out ->
            ZipFile(packaged).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    zip.getInputStream(entry).use { it.copyTo(out) }
                }
            }
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return frame
    }
}
