/*
 * Checks archive entry names and symlink targets so that extracted files and links stay inside a
 * root directory, failing through require with IllegalArgumentException otherwise.
 */
package com.calnevia.runtime.gradle

import java.io.File

object ArchivePathPolicy {
    private const val TERMUX_FILES_PREFIX = "/data/data/com.termux/files/"

    fun child(root: File, relative: String): File {
        // Backslashes become slashes and one leading "./" is dropped, so "./bin\\java" is checked
        // as "bin/java".
        val normalizedName = relative.replace('\\', '/').removePrefix("./")
        require(normalizedName.isNotBlank() && !normalizedName.startsWith('/')) {
            "压缩包包含无效路径：$relative"
        }
        require(normalizedName.split('/').none { it == ".." }) {
            "压缩包包含不安全路径：$relative"
        }
        val normalizedRoot = root.absoluteFile.toPath().normalize()
        val candidate = normalizedRoot.resolve(normalizedName).normalize()
        // Final check on the resolved path; a name of "." resolves to the root itself and passes.
        require(candidate == normalizedRoot || candidate.startsWith(normalizedRoot)) {
            "压缩包包含不安全路径：$relative"
        }
        return candidate.toFile()
    }

    fun symlinkTarget(root: File, output: File, linkName: String): String {
        // Absolute links under the prefix are moved into root and returned as absolute paths;
        // relative links must resolve from the link's own directory to a place inside root and are
        // returned unchanged.
        if (linkName.startsWith(TERMUX_FILES_PREFIX)) {
            return child(root, linkName.removePrefix(TERMUX_FILES_PREFIX)).absolutePath
        }
        require(!linkName.startsWith('/')) {
            "工具链链接指向私有目录外：$linkName"
        }
        val normalizedRoot = root.absoluteFile.toPath().normalize()
        val parent = requireNotNull(output.parentFile) {
            "工具链链接缺少父目录：$linkName"
        }.absoluteFile.toPath()
        val resolved = parent.resolve(linkName.replace('\\', '/')).normalize()
        require(resolved == normalizedRoot || resolved.startsWith(normalizedRoot)) {
            "工具链链接指向私有目录外：$linkName"
        }
        return linkName
    }
}
