/*
 * Makes an installable copy of a built APK. It checks that the file has a manifest entry and reads
 * its package name. It then copies the file into an install-apks folder through a temporary name,
 * and confirms that the copy reports the same package name before returning it.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.util.zip.ZipFile

object ApkInstallPreparer {

    fun prepare(
        context: Context,
        source: File
    ): File {
        check(source.isFile && source.length() > 0L) { "APK 文件不存在或为空" }
        ZipFile(source).use { zip ->
            check(zip.getEntry("AndroidManifest.xml") != null) {
                "APK 缺少 AndroidManifest.xml"
            }
        }

        val packageInfo = context.packageManager.getPackageArchiveInfo(
            source.absolutePath,
            PackageManager.GET_ACTIVITIES
        ) ?: error("APK 包信息解析失败，请重新构建")
        check(!packageInfo.packageName.isNullOrBlank()) { "APK 包信息解析失败，请重新构建" }

        // Uses the cache directory when external files storage is unavailable.
        val directory = context.getExternalFilesDir("install-apks")
            ?: context.cacheDir.resolve("install-apks")
        directory.mkdirs()

        // Remove copies older than KEEP_MILLIS.
        directory.listFiles().orEmpty()
            .filter { it.isFile && System.currentTimeMillis() - it.lastModified() > KEEP_MILLIS }
            .forEach { runCatching { it.delete() } }

        // Example: "my app (1)" becomes "my_app__1_.apk".
        val fileName = source.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
            .let { if (it.endsWith(".apk", ignoreCase = true)) it else "$it.apk" }
        val target = directory.resolve(fileName)
        val temporary = directory.resolve(".$fileName.tmp")
        temporary.delete()
        source.copyTo(temporary, overwrite = true)
        // A length mismatch throws here, before the existing target is deleted.
        check(temporary.length() == source.length()) { "APK 安装副本不完整" }

        target.delete()
        if (!temporary.renameTo(target) && !temporary.copyTo(target, overwrite = true).isFile) {
            error("APK 安装副本创建失败")
        }
        temporary.delete()

        val copiedInfo = context.packageManager.getPackageArchiveInfo(
            target.absolutePath,
            PackageManager.GET_ACTIVITIES
        )
        check(copiedInfo?.packageName == packageInfo.packageName) { "APK 安装副本校验失败" }
        return target
    }

    /**
     * 24 hours in milliseconds.
     */
    private const val KEEP_MILLIS = 86_400_000L
}
