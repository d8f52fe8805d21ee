/*
 * Describes a project stored on disk and resolves its entry source file from the directory layout.
 * For each ProjectLanguage, mainFile prefers a conventional file, then scans for a matching
 * extension, and finally returns the conventional path even if it does not exist. The getter has
 * no backing field, so it is recomputed on every access and reflects the current disk state.
 */
package com.pelvavo.mobile.model

import java.io.File

data class LuaProject(
    val id: String,
    val name: String,
    val packageName: String,
    val root: File,
    val updatedAt: Long,
    val language: ProjectLanguage = ProjectLanguage.LUA_ANDROID,
) {
    /**
     * Kept under the project's .calnevia folder; the file may not exist yet.
     */
    val iconFile: File get() = File(root, ".calnevia/project-icon.png")

    /**
     * The returned File may point to a path that does not exist yet.
     */
    val mainFile: File
        get() = when (language) {
            ProjectLanguage.LUA_ANDROID -> File(root, "main.lua")
            ProjectLanguage.JAVA_ANDROID -> {
                val javaRoot = File(root, "app/src/main/java")
                // The package name becomes a path, so com.demo.app maps to
                // app/src/main/java/com/demo/app/MainActivity.java. If that file is absent, the
                // first MainActivity.java found by a top-down walk is used.
                val preferred = File(javaRoot, packageName.replace('.', '/') + "/MainActivity.java")
                if (preferred.isFile) preferred else {
                    javaRoot.walkTopDown()
                        .firstOrNull { it.isFile && it.name == "MainActivity.java" }
                        ?: File(root, "app/src/main/java/MainActivity.java")
                }
            }
            ProjectLanguage.CPP_CONSOLE -> {
                val cppMain = File(root, "jni/src/main.cpp")
                // An ndk-build layout is recognised by jni/Android.mk. In that layout,
                // jni/src/main.cpp is preferred, otherwise the first .cpp, .cc, .cxx or .c file
                // under jni/src. Without Android.mk, the language's terminal entry name or entry
                // path is used.
                if (File(root, "jni/Android.mk").isFile) {
                    if (cppMain.isFile) cppMain
                    else File(root, "jni/src").walkTopDown()
                        .firstOrNull { it.isFile && it.extension.lowercase() in setOf("cpp", "cc", "cxx", "c") }
                        ?: cppMain
                } else File(root, language.terminalEntryName ?: language.entryPath)
            }
            ProjectLanguage.PHP_WEB -> {
                // public/index.php is preferred over index.php in the project root.
                val indexFile = File(root, "public/index.php")
                if (indexFile.isFile) indexFile else File(root, "index.php")
            }
            // Falls back to the first .py file directly in root, not in subfolders. listFiles does
            // not guarantee order, so which file is chosen can vary when there are several.
            ProjectLanguage.PYTHON_SCRIPT ->
                (File(root, language.terminalEntryName ?: language.entryPath)
                    .takeIf { it.isFile }
                    ?: (root.listFiles().orEmpty().firstOrNull { it.isFile && it.extension.equals("py", true) }
                        ?: File(root, language.terminalEntryName ?: language.entryPath)))
            // Tries main.go first, then any top-level .go file.
            ProjectLanguage.GO_CONSOLE -> {
                val preferred = File(root, "main.go")
                if (preferred.isFile) preferred else {
                    root.listFiles().orEmpty().firstOrNull { it.isFile && it.extension.equals("go", true) }
                        ?: File(root, "main.go")
                }
            }
            // Tries main.js, then index.js, then the first top-level .js, .mjs or .cjs file, and
            // finally falls back to main.js.
            ProjectLanguage.JAVASCRIPT_SCRIPT -> {
                val preferred = File(root, "main.js")
                if (preferred.isFile) preferred else {
                    val index = File(root, "index.js")
                    if (index.isFile) index else {
                        root.listFiles().orEmpty().firstOrNull { it.isFile && it.extension.lowercase() in setOf("js", "mjs", "cjs") }
                            ?: File(root, "main.js")
                    }
                }
            }
            // Tries main.rs first, then any top-level .rs file.
            ProjectLanguage.RUST_CONSOLE -> {
                val preferred = File(root, "main.rs")
                if (preferred.isFile) preferred else {
                    root.listFiles().orEmpty().firstOrNull { it.isFile && it.extension.equals("rs", true) }
                        ?: File(root, "main.rs")
                }
            }
            else -> File(root, language.terminalEntryName ?: language.entryPath)
        }
}
