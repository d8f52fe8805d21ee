/*
 * Inspects a Gradle project directory as text, without running its scripts, to infer the toolchain
 * it needs, then picks a Gradle distribution and rewrites wrapper properties text. inspect reads
 * the wrapper properties and build or settings scripts through read, rootScripts and allScripts.
 * It applies the static patterns via first, versionValue and firstInt, scans source folders, and
 * packs the results into a Requirements. selectGradle combines that Requirements with the versions
 * returned by localGradleVersions, using isCompatible and compareVersions, and returns a
 * GradleSelection. The two cache checks compare dependency coordinates against the Gradle
 * modules-2 directory layout; the compiled patterns are the only shared state.
 */
package com.pelvavo.mobile.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 在 Android 本机上推断 Gradle 工程需要的工具链。
 *
 * <p>这里不执行构建脚本，只对脚本文本和工程目录做静态检查。</p>
 */
public final class BuildToolchainResolver {
    /**
     * Captures a dotted number of one to four parts, so "8.2.1-alpha" yields "8.2.1".
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+(?:\\.\\d+){0,3})");
    /**
     * Group 1 is the text between "gradle-" and "-bin.zip" or "-all.zip", for example "8.13" from
     * "gradle-8.13-bin.zip"; rewriteWrapper reuses it to find the file name it replaces.
     */
    private static final Pattern GRADLE_WRAPPER =
            Pattern.compile("gradle-([0-9][0-9.]+)-(?:bin|all)\\.zip", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the plugins-block form, where the plugin id and a quoted version sit on one line: id
     * 'com.android.application' version '8.2.0' gives "8.2.0", because the lazy gap cannot cross a
     * line break.
     */
    private static final Pattern AGP_PLUGIN =
            Pattern.compile("com\\.android\\.(?:application|library)[^\\n\\r]*?version\\s*[\\\"']([^\\\"']+)",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Fallback for the buildscript classpath form; the version stops at a quote or whitespace, so
     * "com.android.tools.build:gradle:7.4.2" gives "7.4.2".
     */
    private static final Pattern AGP_CLASSPATH =
            Pattern.compile("com\\.android\\.tools\\.build:gradle:([^\\\"'\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts either plugin id or the kotlin-gradle-plugin name, followed on the same line by
     * version, an optional "=" or space, and a quoted value.
     */
    private static final Pattern KOTLIN_PLUGIN =
            Pattern.compile("(?:org\\.jetbrains\\.kotlin\\.(?:android|jvm)|kotlin-gradle-plugin)"
                            + "[^\\n\\r]*?version\\s*[= ]?\\s*[\\\"']([^\\\"']+)",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Only digits are captured; "compileSdk = 34" and "compileSdkVersion 34" both give 34.
     */
    private static final Pattern COMPILE_SDK =
            Pattern.compile("\\bcompileSdk(?:Version)?\\s*(?:=\\s*)?[\\\"']?(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Unlike compileSdk, the build tools value must be quoted to match.
     */
    private static final Pattern BUILD_TOOLS =
            Pattern.compile("\\bbuildToolsVersion\\s*(?:=\\s*)?[\\\"']([^\\\"']+)", Pattern.CASE_INSENSITIVE);
    /**
     * VERSION_1_8 gives 8 because the optional "1_" is consumed, VERSION_17 gives 17, and
     * jvmTarget = "17" gives 17; only the first hit across all scripts is used.
     */
    private static final Pattern JAVA_VERSION =
            Pattern.compile("(?:VERSION_(?:1_)?|jvmTarget\\s*[= ]?\\s*[\\\"']?)(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * The version part also admits "$", "{" and "}" so interpolated coordinates are matched here
     * and then dropped in inspect.
     */
    private static final Pattern COORDINATE =
            Pattern.compile("[\\\"']([A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:[A-Za-z0-9_.${}-]+)[\\\"']");

    private BuildToolchainResolver() {
    }

    /**
     * Values found by inspect; a null string means the value was absent or not statically
     * determinable, and 0 in an int field means it was not found.
     */
    public static final class Requirements {
        public final File project;
        public final String gradleVersion;
        public final String agpVersion;
        public final String kotlinVersion;
        public final int compileSdk;
        public final String buildToolsVersion;
        public final int javaVersion;
        public final boolean usesKapt;
        public final boolean usesKsp;
        public final boolean usesNdk;
        public final boolean usesCmake;
        public final boolean usesAidl;
        public final boolean usesJni;
        public final List<String> localLibraries;
        public final List<String> repositories;
        public final List<String> dependencies;

        private Requirements(File project, String gradleVersion, String agpVersion, String kotlinVersion,
                             int compileSdk, String buildToolsVersion, int javaVersion,
                             boolean usesKapt, boolean usesKsp, boolean usesNdk, boolean usesCmake,
                             boolean usesAidl, boolean usesJni, List<String> localLibraries,
                             List<String> repositories, List<String> dependencies) {
            this.project = project;
            this.gradleVersion = gradleVersion;
            this.agpVersion = agpVersion;
            this.kotlinVersion = kotlinVersion;
            this.compileSdk = compileSdk;
            this.buildToolsVersion = buildToolsVersion;
            this.javaVersion = javaVersion;
            this.usesKapt = usesKapt;
            this.usesKsp = usesKsp;
            this.usesNdk = usesNdk;
            this.usesCmake = usesCmake;
            this.usesAidl = usesAidl;
            this.usesJni = usesJni;
            this.localLibraries = localLibraries;
            this.repositories = repositories;
            this.dependencies = dependencies;
        }
    }

    /**
     * Outcome of selectGradle: version can be null when the project declares none and no local
     * version was chosen, and compatible is false whenever the caller must fetch a version online.
     */
    public static final class GradleSelection {
        public final String version;
        public final boolean exactProjectVersion;
        public final boolean compatible;
        public final String reason;

        private GradleSelection(String version, boolean exactProjectVersion,
                                boolean compatible, String reason) {
            this.version = version;
            this.exactProjectVersion = exactProjectVersion;
            this.compatible = compatible;
            this.reason = reason;
        }
    }

    /**
     * A null directory falls back to the working directory; missing files read as empty text, so
     * every lookup then yields null or 0 instead of failing.
     */
    public static Requirements inspect(File projectDir) {
        File root = projectDir != null ? projectDir : new File(".");
        String wrapper = read(new File(root, "gradle/wrapper/gradle-wrapper.properties"));
        String gradle = firstVersion(GRADLE_WRAPPER, wrapper);
        // The plugins-block form is tried first and the classpath form only if it gave nothing;
        // versionValue drops values such as "$agp" or catalog references.
        String agp = versionValue(first(AGP_PLUGIN, rootScripts(root)));
        if (agp == null) agp = versionValue(first(AGP_CLASSPATH, rootScripts(root)));
        String kotlin = versionValue(first(KOTLIN_PLUGIN, rootScripts(root)));

        // Root scripts come first in the concatenation, so for compileSdk, buildTools and Java the
        // root script wins over module scripts, and modules follow in listFiles order.
        String scripts = allScripts(root);
        int compileSdk = firstInt(COMPILE_SDK, scripts);
        String buildTools = first(BUILD_TOOLS, scripts);
        int java = firstInt(JAVA_VERSION, scripts);

        // LinkedHashSet keeps first-seen order and drops duplicates, such as the same URL declared
        // in two modules.
        Set<String> repositories = new LinkedHashSet<>();
        if (scripts.contains("google()")) repositories.add("Google Maven");
        if (scripts.contains("mavenCentral()")) repositories.add("Maven Central");
        if (scripts.contains("mavenLocal()")) repositories.add("本地 Maven");
        // Captures a quoted value directly after url=, url(, maven= or maven(; a form such as url
        // 'x' with only a space before the quote is not matched.
        Matcher repo = Pattern.compile("(?:url|maven)\\s*(?:=|\\()\\s*[\\\"']([^\\\"']+)",
                Pattern.CASE_INSENSITIVE).matcher(scripts);
        while (repo.find()) repositories.add(repo.group(1));

        Set<String> libraries = new LinkedHashSet<>();
        Matcher coordinate = COORDINATE.matcher(scripts);
        while (coordinate.find()) {
            String value = coordinate.group(1);
            // Coordinates that still hold a "$" placeholder cannot be resolved without
            // running the script.
            if (value.contains("$")) continue;
            // AGP 插件坐标不是应用依赖，不计入依赖预检。
            if (value.startsWith("com.android.tools.build:gradle:")) continue;
            libraries.add(value);
        }

        // The AIDL folder is searched recursively, and any file ending in ".aidl" in any case
        // counts.
        File aidl = new File(root, "app/src/main/aidl");
        boolean usesAidl = containsFileWithExtension(aidl, "aidl");
        File manualNative = new File(root, "app/src/main/jni");
        File cpp = new File(root, "app/src/main/cpp");
        // Native code is detected either by C or C++ sources under jni or cpp, or by an Android.mk
        // or CMakeLists.txt marker file alone.
        boolean usesNdk = containsNativeSource(manualNative) || containsNativeSource(cpp)
                || new File(manualNative, "Android.mk").isFile()
                || new File(cpp, "CMakeLists.txt").isFile();
        // Besides CMakeLists.txt, any occurrence of "cmake" or "CMake" anywhere in the script text
        // sets this flag.
        boolean usesCmake = new File(cpp, "CMakeLists.txt").isFile()
                || scripts.contains("cmake") || scripts.contains("CMake");
        List<String> localLibraries = localLibraryPaths(new File(root, "app/libs"), root);

        // kapt and ksp are plain substring tests on the script text; the usesNdk argument is
        // widened by NDK-related keywords, while the usesJni argument receives the file-based
        // usesNdk value only.
        return new Requirements(root, gradle, agp, kotlin, compileSdk, buildTools, java,
                scripts.contains("kapt"), scripts.contains("ksp"),
                usesNdk || scripts.contains("ndkVersion")
                        || scripts.contains("externalNativeBuild") || scripts.contains("ndkBuild"),
                usesCmake, usesAidl, usesNdk, localLibraries,
                new ArrayList<>(repositories), new ArrayList<>(libraries));
    }

    /**
     * Depth-first, and it returns on the first hit; a null listFiles result is treated as having
     * no matching files.
     */
    private static boolean containsFileWithExtension(File directory, String extension) {
        if (directory == null || !directory.isDirectory()) return false;
        File[] children = directory.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isDirectory() && containsFileWithExtension(child, extension)) return true;
            if (child.isFile() && child.getName().toLowerCase(Locale.ROOT).endsWith("." + extension))
                return true;
        }
        return false;
    }

    /**
     * Same walk as containsFileWithExtension, but it counts only .c, .cc, .cpp and .cxx files, so
     * a folder with only headers is not native source.
     */
    private static boolean containsNativeSource(File directory) {
        if (directory == null || !directory.isDirectory()) return false;
        File[] children = directory.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isDirectory() && containsNativeSource(child)) return true;
            if (!child.isFile()) continue;
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".c") || name.endsWith(".cc") || name.endsWith(".cpp")
                    || name.endsWith(".cxx")) return true;
        }
        return false;
    }

    /**
     * Sorting case-insensitively gives a stable order, since listFiles makes no ordering promise.
     */
    private static List<String> localLibraryPaths(File libs, File project) {
        if (libs == null || !libs.isDirectory()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        collectLocalLibraries(libs, project, out);
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    /**
     * Collects .jar, .aar and .so files at any depth, recorded relative to the project with
     * forward slashes, such as "app/libs/x.jar".
     */
    private static void collectLocalLibraries(File directory, File project, List<String> out) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collectLocalLibraries(child, project, out);
                continue;
            }
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".jar") || name.endsWith(".aar") || name.endsWith(".so")) {
                try {
                    String relative = project.toPath().relativize(child.toPath()).toString()
                            .replace(File.separatorChar, '/');
                    out.add(relative);
                } catch (RuntimeException ignored) {
                    // relativize throws when the two paths cannot be related, so the absolute path
                    // is kept instead of losing the entry.
                    out.add(child.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Only directories named gradle-X.Y up to four parts with a non-empty lib folder count;
     * "gradle-8.9" and "gradle-8.13" return ["8.9", "8.13"], sorted numerically rather than as
     * text.
     */
    public static List<String> localGradleVersions(File distributions) {
        if (distributions == null || !distributions.isDirectory()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        File[] children = distributions.listFiles();
        if (children == null) return out;
        for (File child : children) {
            if (!child.isDirectory() || !child.getName().matches("gradle-\\d+(?:\\.\\d+){1,3}")) continue;
            File lib = new File(child, "lib");
            if (lib.isDirectory() && lib.listFiles() != null && lib.listFiles().length > 0)
                out.add(child.getName().substring("gradle-".length()));
        }
        out.sort(BuildToolchainResolver::compareVersions);
        return out;
    }

    /**
     * Defaults to preferring locally installed versions.
     */
    public static GradleSelection selectGradle(Requirements requirements, List<String> localVersions) {
        return selectGradle(requirements, localVersions, true);
    }

    /**
     * Works on a sorted copy so the caller's list is untouched and the last element is the newest
     * local version.
     */
    public static GradleSelection selectGradle(Requirements requirements,
                                              List<String> localVersions,
                                              boolean preferLocal) {
        List<String> local = localVersions == null ? Collections.emptyList()
                : new ArrayList<>(localVersions);
        local.sort(BuildToolchainResolver::compareVersions);
        // With local preference off, only an exact local copy of the wrapper version is accepted;
        // otherwise the wrapper version, possibly null, is returned as incompatible.
        if (!preferLocal) {
            if (requirements.gradleVersion != null && containsVersion(local, requirements.gradleVersion))
                return new GradleSelection(requirements.gradleVersion, true, true, "按项目 Wrapper 版本构建");
            return new GradleSelection(requirements.gradleVersion, false, false, "已关闭本地版本优先");
        }
        // 未声明 AGP 或 AGP 8.2.x 时优先复用本地的 Gradle 8.13。
        if (containsVersion(local, "8.13")
                && (requirements.agpVersion == null || requirements.agpVersion.startsWith("8.2.")))
            return new GradleSelection("8.13", false, true, "复用内置且已验证的 Gradle 8.13");
        // compareVersions treats "8.13" and "8.13.0" as the same version here.
        if (requirements.gradleVersion != null && containsVersion(local, requirements.gradleVersion))
            return new GradleSelection(requirements.gradleVersion, true, true, "项目 Wrapper 版本已在本地缓存");
        // Because the list is ascending, the last compatible candidate kept is the newest one.
        String newestCompatible = null;
        for (String candidate : local) {
            if (isCompatible(candidate, requirements.agpVersion)) newestCompatible = candidate;
        }
        if (newestCompatible != null)
            return new GradleSelection(newestCompatible, false, true, "使用本地已验证兼容版本");
        // With no AGP, isCompatible already accepts every local 7.0+ version, so this only runs
        // when all local versions are below 7.0.
        if (!local.isEmpty() && requirements.agpVersion == null)
            return new GradleSelection(local.get(local.size() - 1), false, true, "项目未声明 AGP，使用最新本地版本");
        // The wrapper version is passed through so the caller knows what to download.
        return new GradleSelection(requirements.gradleVersion, false, false,
                "本机没有可验证的兼容版本，需要在线获取项目所需版本");
    }

    /** 按 Gradle 与 AGP 的 major.minor 版本矩阵判断兼容性。 */
    public static boolean isCompatible(String gradleVersion, String agpVersion) {
        if (gradleVersion == null || gradleVersion.isEmpty()) return false;
        // majorMinor packs major and minor into one int: "8.13" is 813 and "8.2.1" is 802.
        int g = majorMinor(gradleVersion);
        // With no AGP declared, any Gradle from 7.0 upward is accepted.
        if (agpVersion == null || agpVersion.isEmpty()) return g >= 700;
        int a = majorMinor(agpVersion);
        // AGP 8.2 额外允许使用 Gradle 8.13。
        if (g == 813 && a >= 802 && a < 803) return true;
        // Bands are checked from the highest AGP downward, so each AGP lands in the first band it
        // reaches: AGP 8.4 (804) falls in the 803 band and accepts Gradle 8.5 to 8.12, but not
        // 8.13.
        if (a >= 900) return g >= 900;
        if (a >= 807) return g >= 809 && g < 813;
        if (a >= 805) return g >= 807 && g < 813;
        if (a >= 803) return g >= 805 && g < 813;
        if (a >= 800) return g >= 800 && g <= 805;
        if (a >= 740) return g >= 705 && g < 800;
        if (a >= 730) return g >= 730 && g < 800;
        if (a >= 720) return g >= 730 && g < 800;
        if (a >= 700) return g >= 730 && g < 800;
        // AGP below 7.0 accepts any Gradle below 8.0.
        return g < 800;
    }

    /**
     * Replaces only the first distribution file name and keeps the host in front of it, so
     * "...gradle-8.2-all.zip" becomes "...gradle-8.13-bin.zip"; if no match exists, a
     * distributionUrl line is appended with the colon escaped for properties syntax.
     */
    public static String rewriteWrapper(String content, String version) {
        if (content == null || version == null || version.isEmpty()) return content;
        String url = "gradle-" + version + "-bin.zip";
        if (GRADLE_WRAPPER.matcher(content).find())
            return GRADLE_WRAPPER.matcher(content).replaceFirst(Matcher.quoteReplacement(url));
        String line = "distributionUrl=https\\://services.gradle.org/distributions/" + url;
        return content + System.lineSeparator() + line + System.lineSeparator();
    }

    public static String rewriteWrapperDownload(String content, String gradleVersion,
                                                String baseUrl, int networkTimeoutMs) {
        if (content == null || gradleVersion == null || gradleVersion.isEmpty()) return content;
        String base = baseUrl == null || baseUrl.trim().isEmpty()
                ? "https://services.gradle.org/distributions/" : baseUrl.trim();
        if (!base.endsWith("/")) base += "/";
        String url = (base + "gradle-" + gradleVersion + "-bin.zip").replace(":", "\\:");
        Pattern distribution = Pattern.compile("(?m)^distributionUrl=.*$");
        if (distribution.matcher(content).find())
            content = distribution.matcher(content).replaceFirst(
                    Matcher.quoteReplacement("distributionUrl=" + url));
        else
            content += System.lineSeparator() + "distributionUrl=" + url + System.lineSeparator();

        Pattern timeout = Pattern.compile("(?m)^networkTimeout=.*$");
        // The timeout never drops below 60000 ms, so passing 30000 writes networkTimeout=60000.
        String value = "networkTimeout=" + Math.max(60_000, networkTimeoutMs);
        if (timeout.matcher(content).find())
            return timeout.matcher(content).replaceFirst(Matcher.quoteReplacement(value));
        // A line break is added first when needed so the new key does not run onto the previous
        // last line.
        if (!content.isEmpty() && !content.endsWith("\n") && !content.endsWith("\r"))
            content += System.lineSeparator();
        return content + value + System.lineSeparator();
    }

    /** 列出在 Gradle 缓存中没有对应版本目录的依赖坐标。 */
    public static List<String> missingMavenDependencies(Requirements requirements, File gradleUserHome) {
        // Only checks that the group/artifact/version directory exists under files-2.1, which is
        // looser than isMavenCoordinateCached; entries that do not split into three parts are
        // skipped.
        if (requirements == null || requirements.dependencies.isEmpty() || gradleUserHome == null)
            return Collections.emptyList();
        List<String> missing = new ArrayList<>();
        for (String coordinate : requirements.dependencies) {
            String[] parts = coordinate.split(":", 3);
            if (parts.length != 3) continue;
            File artifact = new File(gradleUserHome, "caches/modules-2/files-2.1/"
                    + parts[0] + "/" + parts[1] + "/" + parts[2]);
            if (!artifact.isDirectory()) missing.add(coordinate);
        }
        return missing;
    }

    /** Gradle 的 modules-2 只有在坐标下存在具体 hash 文件时才是可用依赖。 */
    public static boolean isMavenCoordinateCached(File gradleUserHome, String group,
                                                  String artifact, String version) {
        // Counts as cached only if some hash subdirectory holds at least one file; non-directory
        // entries give null from listFiles and are skipped.
        if (gradleUserHome == null || group == null || artifact == null || version == null)
            return false;
        File versionDirectory = new File(gradleUserHome, "caches/modules-2/files-2.1/"
                + group + "/" + artifact + "/" + version);
        File[] hashes = versionDirectory.listFiles();
        if (hashes == null) return false;
        for (File hash : hashes) {
            File[] files = hash.listFiles();
            if (files != null && files.length > 0) return true;
        }
        return false;
    }

    /**
     * Compares numerically, so "8.13.0" matches a wanted "8.13".
     */
    private static boolean containsVersion(List<String> versions, String wanted) {
        for (String value : versions) {
            if (compareVersions(value, wanted) == 0) return true;
        }
        return false;
    }

    /**
     * Covers both Groovy and Kotlin DSL; joining with line breaks keeps the single-line patterns
     * from matching across two files.
     */
    private static String rootScripts(File root) {
        return read(new File(root, "settings.gradle")) + "\n"
                + read(new File(root, "settings.gradle.kts")) + "\n"
                + read(new File(root, "build.gradle")) + "\n"
                + read(new File(root, "build.gradle.kts"));
    }

    /**
     * Reads build scripts only one directory level below the root and skips the .gradle and build
     * folders.
     */
    private static String allScripts(File root) {
        StringBuilder builder = new StringBuilder(rootScripts(root));
        File[] children = root.listFiles();
        if (children == null) return builder.toString();
        for (File child : children) {
            if (!child.isDirectory() || child.getName().equals(".gradle")
                    || child.getName().equals("build")) continue;
            builder.append('\n').append(read(new File(child, "build.gradle")));
            builder.append('\n').append(read(new File(child, "build.gradle.kts")));
        }
        return builder.toString();
    }

    /**
     * Missing or unreadable files become empty text, so callers never receive null.
     */
    private static String read(File file) {
        if (file == null || !file.isFile()) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Returns the trimmed group 1 of the first match, or null when nothing matches.
     */
    private static String first(Pattern pattern, String content) {
        Matcher matcher = pattern.matcher(content == null ? "" : content);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static String firstVersion(Pattern pattern, String content) {
        return versionValue(first(pattern, content));
    }

    /**
     * "1.9.0-Beta" gives "1.9.0", while "$agpVersion" or a reference containing "version" gives
     * null.
     */
    private static String versionValue(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        // 含变量或间接引用的版本无法静态确定，直接忽略。
        if (value.isEmpty() || value.contains("$") || value.contains("{")
                || value.contains("}") || value.toLowerCase(Locale.ROOT).contains("version"))
            return null;
        Matcher matcher = VERSION.matcher(value);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A missing value or one too long for an int yields 0, the same marker as absent.
     */
    private static int firstInt(Pattern pattern, String content) {
        String value = first(pattern, content);
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int majorMinor(String version) {
        String[] parts = version.split("\\.");
        int major = parts.length > 0 ? parse(parts[0]) : 0;
        int minor = parts.length > 1 ? parse(parts[1]) : 0;
        // "8.2.1" gives 8 * 100 + 2 = 802; patch parts are ignored.
        return major * 100 + minor;
    }

    /**
     * Non-digits are stripped before parsing, so "2-alpha" gives 2, and a part with no digits
     * gives 0.
     */
    private static int parse(String value) {
        try {
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Missing trailing parts count as 0, so "8.13" equals "8.13.0", and "8.9" sorts before "8.13"
     * because 9 is less than 13.
     */
    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int av = i < a.length ? parse(a[i]) : 0;
            int bv = i < b.length ? parse(b[i]) : 0;
            if (av != bv) return Integer.compare(av, bv);
        }
        return 0;
    }
}
