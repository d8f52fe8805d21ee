package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.ExtensionCategory
import com.pelvavo.mobile.model.ExtensionExecutionTarget
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension

class ExtensionRepository {

    // Built-in catalog: each entry carries its release package URL and SHA-256 checksum.
    private fun builtInCatalog(): List<StudioExtension> = listOf(
        StudioExtension(
            id = "calnevia.lua.android", name = "Lua Android", version = "1.4.1", vendor = "CalneVia",
            summary = "提供 Lua 5.3、Android API、界面预览与 APK 构建能力，支持 armeabi-v7a 和 arm64-v8a。",
            category = ExtensionCategory.LANGUAGE, supportedLanguages = setOf(ProjectLanguage.LUA_ANDROID),
            providedTemplates = listOf("空白项目"), downloadSizeBytes = 5_639_408,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Lua-Android-v1.4.1.mcext", "62a402ff023b98e664a8c5fc64a69eff903d2224ab5aed7f53cb477cfe0fc056"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Lua-Android-v1.4.1.mcext"), sha256 = embeddedSha256("62a402ff023b98e664a8c5fc64a69eff903d2224ab5aed7f53cb477cfe0fc056"), license = "CalneVia Runtime"
        ),
        StudioExtension(
            id = "calnevia.android.gradle.runtime", name = "Android Java", version = "2.1.2", vendor = "CalneVia",
            summary = "集成 OpenJDK 17、Gradle、Android Gradle Plugin、Android SDK 与 Build Tools，用于本机构建 Android APK。",
            category = ExtensionCategory.LANGUAGE, supportedLanguages = setOf(ProjectLanguage.JAVA_ANDROID),
            providedTemplates = listOf("Java Android 应用"), downloadSizeBytes = 416_446_369,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Java-Android-v2.1.2.mcext", "91ce60976ab8160927ae71ce6dabcce01ba3fca217653a6bc5c486d1c3a02a0a"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Java-Android-v2.1.2.mcext"), sha256 = embeddedSha256("91ce60976ab8160927ae71ce6dabcce01ba3fca217653a6bc5c486d1c3a02a0a"), license = "GPL-3.0 and bundled third-party licenses"
        ),
        StudioExtension(
            id = "calnevia.codex.runtime", name = "Codex", version = "2.1.0",
            vendor = "CalneVia / OpenAI",
            summary = "为 AI 提供项目文件检索、代码修改、命令执行、运行诊断与 APK 构建能力。",
            category = ExtensionCategory.AI,
            downloadSizeBytes = 100_331_654,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Codex-Runtime-v2.1.0.mcext", "7ae58071e252c826c9da42856a28589b0490c9797fd1284ce57120bfe78c7790"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Codex-Runtime-v2.1.0.mcext"), sha256 = embeddedSha256("7ae58071e252c826c9da42856a28589b0490c9797fd1284ce57120bfe78c7790"), homepage = "https://github.com/openai/codex", license = "Apache-2.0 and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.tool.ripgrep", name = "rg", version = "14.1.1",
            vendor = "CalneVia / BurntSushi",
            summary = "提供高速递归文本检索，用于项目搜索、代码定位与 AI 上下文收集。",
            category = ExtensionCategory.TOOLCHAIN, downloadSizeBytes = 2_274_233,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-ripgrep-v14.1.1.mcext", "08f0089ce4bc1e58253401178b16f61fd5e9d2575b4b0a3ba71c8febac0c68f1"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-ripgrep-v14.1.1.mcext"), sha256 = embeddedSha256("08f0089ce4bc1e58253401178b16f61fd5e9d2575b4b0a3ba71c8febac0c68f1"), homepage = "https://github.com/BurntSushi/ripgrep", license = "MIT and Unlicense"
        ),
        StudioExtension(
            id = "calnevia.tool.git", name = "Git", version = "2.55.0",
            vendor = "CalneVia / Git", summary = "提供仓库克隆、提交、分支、差异比较和远程同步等版本控制能力。",
            category = ExtensionCategory.SOURCE_CONTROL, downloadSizeBytes = 29_583_929,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-git-v2.55.0.mcext", "90e550ce602fbdab7b0e666f719cc009fa216c3f4ee2404ac6e7c39bbef1a266"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-git-v2.55.0.mcext"), sha256 = embeddedSha256("90e550ce602fbdab7b0e666f719cc009fa216c3f4ee2404ac6e7c39bbef1a266"), homepage = "https://git-scm.com/", license = "GPL-2.0-only"
        ),
        StudioExtension(
            id = "calnevia.tool.openssh", name = "OpenSSH", version = "10.5p1",
            vendor = "CalneVia / OpenSSH", summary = "提供 SSH、SCP、SFTP 与密钥管理，用于远程主机连接和文件传输。",
            category = ExtensionCategory.ENVIRONMENT, downloadSizeBytes = 23_536_610,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-openssh-v10.5p1.mcext", "4df052535d2bad583f03c353c256c35bf4461ce546e5bcf0b2955c494a8cc174"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-openssh-v10.5p1.mcext"), sha256 = embeddedSha256("4df052535d2bad583f03c353c256c35bf4461ce546e5bcf0b2955c494a8cc174"), homepage = "https://www.openssh.com/", license = "BSD-style licenses"
        ),
        StudioExtension(
            id = "calnevia.runtime.python", name = "Python", version = "3.14.6",
            vendor = "CalneVia / Python Software Foundation",
            summary = "提供 CPython 解释器与 pip 包管理器，用于脚本运行、自动化和项目工具。",
            category = ExtensionCategory.LANGUAGE,
            supportedLanguages = setOf(ProjectLanguage.PYTHON_SCRIPT),
            providedTemplates = listOf("Python 控制台脚本"), downloadSizeBytes = 29_241_894,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-python-v3.14.6.mcext", "5d83a1ee3a7c0a985b493c96f00e6db5cbb2ac11c8131dec81068409cccb66a7"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-python-v3.14.6.mcext"), sha256 = embeddedSha256("5d83a1ee3a7c0a985b493c96f00e6db5cbb2ac11c8131dec81068409cccb66a7"), homepage = "https://www.python.org/", license = "PSF-2.0"
        ),
        StudioExtension(
            id = "calnevia.runtime.nodejs", name = "Node.js", version = "26.4.0.1",
            vendor = "CalneVia / OpenJS Foundation",
            summary = "提供 Node.js 运行时与 npm CLI，用于 JavaScript 项目、前端构建和开发工具。",
            category = ExtensionCategory.LANGUAGE,
            supportedLanguages = setOf(ProjectLanguage.JAVASCRIPT_SCRIPT),
            providedTemplates = listOf("Node.js 控制台脚本"), downloadSizeBytes = 74_950_744,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-nodejs-v26.4.0.1.mcext", "83da12790ca03ee04ba95c4f8e434c2eda828402ace1546483219b44bfe5b66a"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-nodejs-v26.4.0.1.mcext"), sha256 = embeddedSha256("83da12790ca03ee04ba95c4f8e434c2eda828402ace1546483219b44bfe5b66a"), homepage = "https://nodejs.org/", license = "MIT and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.runtime.php.web", name = "PHP", version = "8.5.1.1",
            vendor = "CalneVia / PHP Foundation",
            summary = "提供 PHP 8.5 CLI、Composer、本地开发服务器，并复用已安装的 Node.js/npm 完成 HTML、CSS 和 JavaScript 前端开发。",
            category = ExtensionCategory.LANGUAGE,
            supportedLanguages = setOf(ProjectLanguage.PHP_WEB),
            providedTemplates = listOf("空白项目"),
            downloadSizeBytes = 94_999_784,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-php-web-v8.5.1.1.mcext", "ae215e21949ffc83cf41651ae9c1cb6bea7d6022feacc504955373f865d20cfb"),
            remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-php-web-v8.5.1.1.mcext"), sha256 = embeddedSha256("ae215e21949ffc83cf41651ae9c1cb6bea7d6022feacc504955373f865d20cfb"),
            homepage = "https://www.php.net/",
            license = "PHP-3.01 and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.tool.sqlite", name = "SQLite", version = "3.53.4",
            vendor = "CalneVia / SQLite", summary = "提供 SQLite CLI，用于创建、查询、导入导出和维护项目数据库。",
            category = ExtensionCategory.TOOLCHAIN, downloadSizeBytes = 8_609_179,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-sqlite-v3.53.4.mcext", "f75a393d04310265330500fdf16c7759d5ad7be22dcc0ce2f072a54684e2479f"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-sqlite-v3.53.4.mcext"), sha256 = embeddedSha256("f75a393d04310265330500fdf16c7759d5ad7be22dcc0ce2f072a54684e2479f"), homepage = "https://sqlite.org/", license = "Public Domain"
        ),
        StudioExtension(
            id = "calnevia.tool.apktool", name = "Apktool", version = "3.0.3",
            vendor = "CalneVia / iBotPeaches",
            summary = "提供 APK 资源、AndroidManifest 与 Smali 的解析和重建能力。", category = ExtensionCategory.TOOLCHAIN,
            downloadSizeBytes = 161_082_709,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-apktool-v3.0.3.mcext", "daad44cf5a5be7bd1a35e4717c9536b2925f738d16ea28e11a3dafd34ca370e6"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-apktool-v3.0.3.mcext"), sha256 = embeddedSha256("daad44cf5a5be7bd1a35e4717c9536b2925f738d16ea28e11a3dafd34ca370e6"), homepage = "https://github.com/iBotPeaches/Apktool", license = "Apache-2.0"
        ),
        StudioExtension(
            id = "calnevia.runtime.openjdk", name = "OpenJDK", version = "21.0.12",
            vendor = "CalneVia / OpenJDK",
            summary = "完整 Java 21 JDK，支持 javac、Gradle 和 Java 项目构建。Android APK 还需要 Android SDK 工具链。",
            category = ExtensionCategory.LANGUAGE,
            downloadSizeBytes = 152_029_404,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-openjdk-v21.0.12.mcext", "bac595784ce7e4d3badbe95be2588954f2955f25441bcdc45c15c1bd6ebcefc0"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-openjdk-v21.0.12.mcext"), sha256 = embeddedSha256("bac595784ce7e4d3badbe95be2588954f2955f25441bcdc45c15c1bd6ebcefc0"), homepage = "https://openjdk.org/projects/jdk/21/", license = "GPL-2.0-only WITH Classpath-exception-2.0"
        ),
        StudioExtension(
            id = "calnevia.runtime.golang", name = "Go", version = "1.26.5",
            vendor = "CalneVia / The Go Authors",
            summary = "提供 Go 编译器、标准库和模块管理工具，支持本机构建 Go 项目。",
            category = ExtensionCategory.LANGUAGE, supportedLanguages = setOf(ProjectLanguage.GO_CONSOLE),
            providedTemplates = listOf("Go 控制台应用"), downloadSizeBytes = 309_611_911,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-golang-v1.26.5.mcext", "c695085b083faa95f9b440c5c2426e598c051d113ccd39b9b4f6b0efb2cc495f"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-golang-v1.26.5.mcext"), sha256 = embeddedSha256("c695085b083faa95f9b440c5c2426e598c051d113ccd39b9b4f6b0efb2cc495f"), homepage = "https://go.dev/", license = "BSD-3-Clause and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.runtime.rust", name = "Rust", version = "1.97.1.1",
            vendor = "CalneVia / Rust Project",
            summary = "提供 Rust 编译器、Cargo 包管理器和标准库，支持本机构建 Rust 项目。",
            category = ExtensionCategory.LANGUAGE, supportedLanguages = setOf(ProjectLanguage.RUST_CONSOLE),
            providedTemplates = listOf("Rust 控制台应用"), downloadSizeBytes = 502_335_164,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-rust-v1.97.1.1.mcext", "6e0190b050f2a06bf6b9de6d9acc3cb5ff34a2b1953b4a3a5da1c720345a86f3"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-rust-v1.97.1.1.mcext"), sha256 = embeddedSha256("6e0190b050f2a06bf6b9de6d9acc3cb5ff34a2b1953b4a3a5da1c720345a86f3"), homepage = "https://www.rust-lang.org/", license = "Apache-2.0 OR MIT and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.toolchain.clang", name = "Clang/LLVM", version = "21.1.8.1",
            vendor = "CalneVia / LLVM Project",
            summary = "轻量 C/C++ 编译环境，用于普通 main.c/main.cpp、语法检查和控制台程序；Android.mk/JNI 项目请使用 Android NDK。",
            category = ExtensionCategory.TOOLCHAIN,
            supportedLanguages = setOf(ProjectLanguage.C_CONSOLE, ProjectLanguage.CPP_CONSOLE),
            providedTemplates = listOf("C 控制台应用", "C++ 控制台应用"), downloadSizeBytes = 298_743_164,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-clang-v21.1.8.1.mcext", "7ec554ac5c7457db95dc8122329d73e7e3a47e2040bd7c48ce97e10a67d25855"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-clang-v21.1.8.1.mcext"), sha256 = embeddedSha256("7ec554ac5c7457db95dc8122329d73e7e3a47e2040bd7c48ce97e10a67d25855"), homepage = "https://llvm.org/", license = "Apache-2.0 WITH LLVM-exception and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.ndk.android.arm64", name = "Android NDK", version = "29.0.13113456",
            vendor = "AndroidIDE-CN / Android Open Source Project",
            summary = "Android 原生构建环境，用于 Android.mk/Application.mk、JNI 动态库、Android 原生可执行文件；普通 C/C++ 控制台项目使用 Clang/LLVM。",
            category = ExtensionCategory.TOOLCHAIN, supportedLanguages = emptySet(), providedTemplates = emptyList(),
            downloadSizeBytes = 761_844_304,
            releaseStatus = releaseStatus("https://github.com/AndroidIDE-CN/resource/releases/download/aidepro/ndk.tar.xz", "435ebb4837f8d94820a6facd51fec34ea663ea18079259a4cc7348ddb2450690"), remoteUrl = embeddedUrl("https://github.com/AndroidIDE-CN/resource/releases/download/aidepro/ndk.tar.xz"), sha256 = embeddedSha256("435ebb4837f8d94820a6facd51fec34ea663ea18079259a4cc7348ddb2450690"), homepage = "https://github.com/AndroidIDE-CN/resource", license = "Android NDK terms and bundled third-party notices"
        ),
        StudioExtension(
            id = "calnevia.runtime.flutter", name = "Flutter", version = "3.44.9",
            vendor = "CalneVia / Flutter", summary = "提供 Android ARM64 Flutter SDK、Dart 工具链与 APK 构建支持。",
            category = ExtensionCategory.LANGUAGE, supportedLanguages = setOf(ProjectLanguage.FLUTTER_APP),
            providedTemplates = listOf("空白项目"), downloadSizeBytes = 266_261_187,
            releaseStatus = releaseStatus("https://extensions.example/releases/download/v2026.08.28/CalneVia-Flutter-v3.44.9-android-arm64.mcext", "ae7a69babdeeaf78be06c61d8fcc463873a74ccb0c10127d4d8ec5e11e4dcb8c"), remoteUrl = embeddedUrl("https://extensions.example/releases/download/v2026.08.28/CalneVia-Flutter-v3.44.9-android-arm64.mcext"), sha256 = embeddedSha256("ae7a69babdeeaf78be06c61d8fcc463873a74ccb0c10127d4d8ec5e11e4dcb8c"), homepage = "https://github.com/flutter/flutter", license = "Flutter BSD-3-Clause; Termux Flutter WSL GPL-3.0",
            executionTarget = ExtensionExecutionTarget.ANDROID_NATIVE
        )
    )
}
