/*
 * Lays out a private directory tree for a JDK, Gradle and an Android SDK under the app's files
 * directory, with every path fixed from root at construction. The class creates the base
 * directories, reports whether an installation is complete and how many bytes it occupies, deletes
 * it in part or in whole, and builds the process environment that points child tools at it.
 * Deletion and size walks use lstat, so a symbolic link inside the tree is handled as the link
 * itself and never followed.
 */
package com.calnevia.runtime.gradle

import android.content.Context
import android.content.res.AssetManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

class BuildEnvironment(context: Context) {
    val assets: AssetManager = context.assets
    val nativeLibraryDir: File = File(context.applicationInfo.nativeLibraryDir)
    val root: File = File(context.filesDir, "environment")
    val home: File = File(root, "home")
    val prefix: File = File(root, "usr")
    val javaHome: File = File(prefix, "lib/jvm/java-17-openjdk")
    val java: File = File(javaHome, "bin/java")
    val sdk: File = File(home, "android-sdk")
    val gradleHome: File = File(home, "gradle")
    val gradleUserHome: File = File(home, ".gradle")
    val temp: File = File(root, "tmp")
    val marker: File = File(root, "environment.properties")

    init {
        ensureDirectories()
    }

    /**
     * Only the base directories are created here; javaHome, java and sdk have to come from
     * extraction. mkdirs returns false for a directory that already exists, and that result is
     * ignored, so repeated calls do no harm.
     */
    fun ensureDirectories() {
        listOf(root, home, prefix, gradleHome, gradleUserHome, temp).forEach { directory ->
            directory.mkdirs()
        }
    }

    /**
     * The marker is deleted first, so if a later deletion fails isReady is already false; the &&
     * chain stops at the first failure. root and temp are kept, so anything stored in temp
     * survives the reset.
     */
    fun resetIncompleteInstallation() {
        check(marker.deleteTreeNoFollow() && home.deleteTreeNoFollow() && prefix.deleteTreeNoFollow()) {
            "无法清理上次未完成的构建环境，请卸载环境后重试"
        }
        ensureDirectories()
    }

    /**
     * Unlike the reset, this deletes root itself, temp included, and then recreates the empty base
     * layout.
     */
    fun removeInstalledEnvironment() {
        check(root.deleteTreeNoFollow()) {
            "无法删除构建环境，请重启 Runtime 后重试"
        }
        ensureDirectories()
    }

    /**
     * Searches depth-first for the first regular file named aapt2 under sdk, skipping any
     * directory named .temp or cache below sdk itself, and returns null when there is none. When
     * several copies exist, the listing order decides which one is found.
     */
    fun aapt2(): File? {
        return sdk.walkTopDown()
            .onEnter { directory ->
                directory == sdk ||
                        directory.name !in setOf(".temp", "cache")
            }
            .firstOrNull { entry ->
                entry.isFile && entry.name == "aapt2"
            }
    }

    /**
     * The installer writes the marker only after all of its checks pass, so a tree with every file
     * present but no marker still counts as not ready.
     */
    fun isReady(): Boolean {
        return marker.isFile &&
                java.isFile &&
                aapt2()?.isFile == true &&
                File(gradleHome, "gradle-8.13/lib").isDirectory &&
                File(sdk, "platforms/android-34/android.jar").isFile &&
                File(sdk, "platforms/android-35/android.jar").isFile &&
                File(sdk, "platforms/android-36/android.jar").isFile
    }

    fun installedBytes(): Long {
        return root.treeBytesNoFollow()
    }

    /**
     * Starts from a copy of this process's environment and overrides the tool variables. PATH is
     * replaced rather than extended, so only the three listed directories are searched.
     */
    fun processEnvironment(): Map<String, String> {
        val environment = System.getenv().toMutableMap()
        environment["HOME"] = home.absolutePath
        environment["JAVA_HOME"] = javaHome.absolutePath
        environment["ANDROID_HOME"] = sdk.absolutePath
        environment["ANDROID_SDK_ROOT"] = sdk.absolutePath
        environment["ANDROID_USER_HOME"] = File(home, ".android").absolutePath
        environment["GRADLE_USER_HOME"] = gradleUserHome.absolutePath
        environment["TMPDIR"] = temp.absolutePath
        // nativeLibraryDir comes first, so the app's packaged libraries are found before the
        // installed ones.
        environment["LD_LIBRARY_PATH"] = listOf(
            nativeLibraryDir,
            File(prefix, "lib"),
            File(javaHome, "lib"),
            File(javaHome, "lib/server"),
        ).joinToString(":") { directory ->
            directory.absolutePath
        }
        environment["PATH"] = listOf(
            File(prefix, "bin"),
            File(javaHome, "bin"),
            File(sdk, "platform-tools"),
        ).joinToString(":") { directory ->
            directory.absolutePath
        }
        return environment
    }

    // Uses lstat so symbolic links are removed themselves instead of being followed.
    private fun File.deleteTreeNoFollow(): Boolean {
        val stat = try {
            Os.lstat(absolutePath)
        } catch (error: ErrnoException) {
            // A path that does not exist counts as deleted; any other lstat error makes the
            // deletion fail.
            return error.errno == OsConstants.ENOENT
        }
        if (OsConstants.S_ISDIR(stat.st_mode)) {
            // If a directory cannot be listed, the deletion stops and reports failure.
            val entries = listFiles() ?: return false
            for (entry in entries) {
                if (!entry.deleteTreeNoFollow()) {
                    return false
                }
            }
        }
        return delete() || runCatching { Os.remove(absolutePath) }.isSuccess
    }

    private fun File.treeBytesNoFollow(): Long {
        val stat = try {
            Os.lstat(absolutePath)
        } catch (_: ErrnoException) {
            return 0L
        }
        // Symbolic links and missing paths count as 0. Regular entries add their st_size, and a
        // directory adds only the sizes of its children, for example 30 for a directory holding
        // files of 10 and 20 bytes.
        if (OsConstants.S_ISLNK(stat.st_mode)) return 0L
        if (!OsConstants.S_ISDIR(stat.st_mode)) return stat.st_size
        return listFiles().orEmpty().sumOf { entry -> entry.treeBytesNoFollow() }
    }
}
