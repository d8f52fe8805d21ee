/*
 * Builds the search paths and argument strings handed to an on-device C/C++ compiler. Include
 * directories come from the project root, the jni folder, their include trees, the source files'
 * folders and LOCAL_C_INCLUDES entries in jni/Android.mk. Linker paths put existing system library
 * folders ahead of extension folders. nativeCompilerFlags turns both lists into -I and -L options
 * and adds page-size and static libc++ options for console projects, while
 * nativeSyntaxCompilerFlags keeps only the sysroot and includes. missingStaticCppRuntimeLibraries
 * looks for the three archives that the static C++ options link against.
 */
package com.pelvavo.mobile.runtime

import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File

/**
 * 收集工程原生编译所需的头文件搜索目录。
 */
fun nativeProjectIncludeDirectories(projectRoot: File, sourceFiles: List<File> = emptyList()): List<File> {
    // The canonical form resolves symlinks and "..", so jniRoot and the Android.mk substitution
    // below are built from a single spelling of the root.
    val root = projectRoot.canonicalFile
    // Without a jni directory, jniRoot falls back to root, so root is added twice; the
    // canonical-path filter at the end drops the copy.
    val jniRoot = File(root, "jni").takeIf(File::isDirectory) ?: root
    val roots = mutableListOf(root, jniRoot)

    // 把工程根目录和 jni 目录下 include/ 及其所有子目录加入搜索路径。
    listOf(File(root, "include"), File(jniRoot, "include"))
        .filter(File::isDirectory)
        .forEach { includeRoot ->
            includeRoot.walkTopDown()
                .filter(File::isDirectory)
                .forEach(roots::add)
        }

    // 补入源码文件所在目录，以便解析与源码同目录的相对 include。
    sourceFiles
        .mapNotNull(File::getParentFile)
        .filter(File::isDirectory)
        .forEach(roots::add)

    val mk = File(jniRoot, "Android.mk")
    if (mk.isFile) {
        val rootPath = jniRoot.absolutePath
        // Both "=" and "+=" lines are collected, and each value stops at '#'. Example:
        // "LOCAL_C_INCLUDES += $(LOCAL_PATH)/inc $(NDK)/x" yields "<jni>/inc", which is kept if it
        // exists. "$(NDK)/x" still holds an unexpanded variable and is dropped.
        Regex("""(?m)^\s*LOCAL_C_INCLUDES\s*\+?=\s*([^#\r\n]+)""")
            .findAll(mk.readText(Charsets.UTF_8))
            .flatMap { match ->
                match.groupValues[1]
                    .trim()
                    .split(Regex("""\s+"""))
                    .asSequence()
            }
            .map { path ->
                path.replace("$(LOCAL_PATH)", rootPath)
                    .replace("\${LOCAL_PATH}", rootPath)
            }
            .filterNot { path -> path.contains("$(") || path.contains("${'$'}{") }
            .map(::File)
            .filter(File::isDirectory)
            .forEach(roots::add)
    }

    // 保持查找顺序，并用规范路径去重。
    val seen = HashSet<String>()
    // HashSet.add returns false for a path already seen, so the first occurrence wins. The order
    // is root, jni, include trees, source folders, then Android.mk entries.
    return roots.filter { dir -> seen.add(dir.canonicalPath) }
}

/**
 * 返回链接器搜索目录：先系统库目录，再扩展目录。
 *
 * 只保留存在的目录，并按绝对路径去重。
 */
fun nativeLinkerSearchPaths(
    extensionDirectories: List<File>,
    systemDirectories: List<File> = androidSystemLibraryDirectories()
): List<File> =
    (systemDirectories + extensionDirectories)
        .filter(File::isDirectory)
        .distinctBy(File::getAbsolutePath)

/**
 * Only folders present on this device are returned, so the list may hold one entry or none.
 */
fun androidSystemLibraryDirectories(): List<File> =
    listOf(File("/system/lib64"), File("/system/lib"))
        .filter(File::isDirectory)

/**
 * Creates command-line flags for one native translation unit.
 *
 * C++ console projects link the static libc++ runtime so the binary does
 * not depend on libc++_shared.so.
 */
fun nativeCompilerFlags(
    language: ProjectLanguage?,
    sysroot: File?,
    includeDirectories: List<File>,
    linkerDirectories: List<File>
): String {
    // Console binaries are linked with 16 KiB page alignment.
    val pageSizeFlags = if (
        language == ProjectLanguage.C_CONSOLE || language == ProjectLanguage.CPP_CONSOLE
    ) {
        // Applies to both console languages; any other language, or null, gets no page-size
        // option.
        listOf("-Wl,-z,max-page-size=16384")
    } else {
        emptyList()
    }
    val cxxRuntimeFlags = if (language == ProjectLanguage.CPP_CONSOLE) {
        // -nostdlib++ stops the driver adding its default C++ library. -Bstatic makes the linker
        // take the .a archives. The group lets the linker rescan the three archives until
        // references between them resolve, whatever their order. -Bdynamic restores dynamic
        // linking for libraries the driver adds after these options.
        listOf(
            "-nostdlib++",
            "-Wl,-Bstatic",
            "-Wl,--start-group",
            "-lc++_static",
            "-lc++abi",
            "-lunwind",
            "-Wl,--end-group",
            "-Wl,-Bdynamic"
        )
    } else {
        emptyList()
    }
    // The order is sysroot, includes, linker paths, then page size and runtime. Example: C_CONSOLE
    // with sysroot /s and include /p gives "--sysroot=/s -I/p -Wl,-z,max-page-size=16384".
    return (
        listOfNotNull(sysroot?.let { "--sysroot=${it.absolutePath}" }) +
            includeDirectories.map { "-I${it.absolutePath}" } +
            linkerDirectories.map { "-L${it.absolutePath}" } +
            pageSizeFlags +
            cxxRuntimeFlags
        )
        .joinToString(" ")
}

/**
 * Creates flags for syntax-only source inspection: only the sysroot and
 * include directories, without linker or runtime flags.
 */
fun nativeSyntaxCompilerFlags(sysroot: File?, includeDirectories: List<File>): String =
    (
        listOfNotNull(sysroot?.let { "--sysroot=${it.absolutePath}" }) +
            includeDirectories.map { "-I${it.absolutePath}" }
        )
        .joinToString(" ")

/**
 * Returns static-runtime archives that are absent from every selected linker
 * directory.
 */
fun missingStaticCppRuntimeLibraries(libraryDirectories: List<File>): List<String> =
    listOf("libc++_static.a", "libc++abi.a", "libunwind.a").filterNot { archive ->
        libraryDirectories.any { directory -> File(directory, archive).isFile }
    }

/**
 * No language uses a bundled executable runtime.
 */
fun usesBundledExecutableRuntime(language: ProjectLanguage?): Boolean = false
