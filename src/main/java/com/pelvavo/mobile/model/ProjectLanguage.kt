/*
 * Lists each supported project kind with its display text, an entry path and a set of capability
 * flags: Android preview, APK build, terminal run, binary build and web preview. The flags are
 * fixed per constant, so a kind's available actions come only from its constructor arguments. The
 * companion turns a stored name back into a constant, falling back to LUA_ANDROID for anything it
 * does not recognise.
 */
package com.pelvavo.mobile.model

/**
 * In every constant below, terminalEntryName is non-null exactly when supportsTerminalRun is true,
 * and it then equals entryPath.
 */
enum class ProjectLanguage(
    val displayName: String,
    val description: String,
    val entryPath: String,
    val badge: String,
    val supportsAndroidPreview: Boolean,
    val supportsApkBuild: Boolean,
    val supportsTerminalRun: Boolean,
    val supportsBinaryBuild: Boolean,
    val supportsWebPreview: Boolean,
    val terminalEntryName: String?,
) {
    /**
     * Only this kind supports Android preview; it is also the ProjectDraft default and the
     * fromStorage fallback.
     */
    LUA_ANDROID(
        displayName = "Lua Android 应用",
        description = "使用 Lua 创建 Android 应用",
        entryPath = "main.lua",
        badge = "Lua",
        supportsAndroidPreview = true,
        supportsApkBuild = true,
        supportsTerminalRun = false,
        supportsBinaryBuild = false,
        supportsWebPreview = false,
        terminalEntryName = null,
    ),
    /**
     * entryPath is a source directory here, not a single file; APK build is on, but there is no
     * preview or terminal entry.
     */
    JAVA_ANDROID(
        displayName = "Android Java 应用",
        description = "使用 Java 创建 Android 应用",
        entryPath = "app/src/main/java",
        badge = "Java",
        supportsAndroidPreview = false,
        supportsApkBuild = true,
        supportsTerminalRun = false,
        supportsBinaryBuild = false,
        supportsWebPreview = false,
        terminalEntryName = null,
    ),
    PYTHON_SCRIPT(
        displayName = "Python 3 项目",
        description = "Python 脚本与自动化",
        entryPath = "main.py",
        badge = "Py",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = false,
        supportsWebPreview = false,
        terminalEntryName = "main.py",
    ),
    GO_CONSOLE(
        displayName = "Go 项目",
        description = "Go 命令行应用",
        entryPath = "main.go",
        badge = "Go",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = true,
        supportsWebPreview = false,
        terminalEntryName = "main.go",
    ),
    C_CONSOLE(
        displayName = "C 项目",
        description = "C 原生程序",
        entryPath = "main.c",
        badge = "C",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = true,
        supportsWebPreview = false,
        terminalEntryName = "main.c",
    ),
    CPP_CONSOLE(
        displayName = "C++ 项目",
        description = "C++ 原生程序",
        entryPath = "main.cpp",
        badge = "C++",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = true,
        supportsWebPreview = false,
        terminalEntryName = "main.cpp",
    ),
    /**
     * Marked for binary build as well as terminal run, the same as the Go, C, C++ and Rust kinds.
     */
    JAVASCRIPT_SCRIPT(
        displayName = "Node.js 项目",
        description = "JavaScript 应用",
        entryPath = "main.js",
        badge = "JS",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = true,
        supportsWebPreview = false,
        terminalEntryName = "main.js",
    ),
    RUST_CONSOLE(
        displayName = "Rust 项目",
        description = "Rust 原生程序",
        entryPath = "main.rs",
        badge = "Rs",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = true,
        supportsWebPreview = false,
        terminalEntryName = "main.rs",
    ),
    /**
     * The only kind with web preview; its entry sits under public/ and is also the terminal entry.
     */
    PHP_WEB(
        displayName = "PHP Web 全栈",
        description = "PHP 网站与接口",
        entryPath = "public/index.php",
        badge = "PHP",
        supportsAndroidPreview = false,
        supportsApkBuild = false,
        supportsTerminalRun = true,
        supportsBinaryBuild = false,
        supportsWebPreview = true,
        terminalEntryName = "public/index.php",
    ),
    /**
     * Shares APK build with the two Android kinds, but has no preview and no terminal run.
     */
    FLUTTER_APP(
        displayName = "Flutter 应用",
        description = "跨平台 Android 应用",
        entryPath = "lib/main.dart",
        badge = "Flutter",
        supportsAndroidPreview = false,
        supportsApkBuild = true,
        supportsTerminalRun = false,
        supportsBinaryBuild = false,
        supportsWebPreview = false,
        terminalEntryName = null,
    );

    /**
     * fromStorage trims before comparing, so " python_script " yields PYTHON_SCRIPT. Because it
     * matches enum names, renaming a constant makes previously stored values fall back to
     * LUA_ANDROID.
     */
    companion object {
        /**
         * Holds all ten constants in declaration order, so LUA_ANDROID comes first and FLUTTER_APP
         * last.
         */
        val supported: List<ProjectLanguage> = values().toList()

        // Case-insensitive lookup by enum name; unknown or missing values fall back to LUA_ANDROID.
        fun fromStorage(value: String?): ProjectLanguage =
            value?.trim()
                ?.let { stored -> values().firstOrNull { it.name.equals(stored, ignoreCase = true) } }
                ?: LUA_ANDROID
    }
}
