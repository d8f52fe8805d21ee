/*
 * Severity comes from case-insensitive substring and prefix checks, with error markers tested
 * before warning markers. progressText first maps a few known SDK and permission messages to fixed
 * texts. For any other line it reuses severity to prefix a compacted copy of the line.
 */
package com.pelvavo.mobile.data;

import java.util.Locale;

/**
 * Classifies build log lines by severity and turns them into short progress texts.
 */
public final class BuildLogClassifier {
  public enum Severity { INFO, WARNING, ERROR }

  private BuildLogClassifier() {}

  public static Severity severity(String line) {
    // A null or blank line is INFO. Locale.US keeps lowercasing the same whatever the device
    // locale is.
    String normalized = line == null ? "" : line.trim().toLowerCase(Locale.US);
    if (normalized.isEmpty()) return Severity.INFO;
    // Errors take priority: "warning: exception thrown" contains markers for both, and it is ERROR
    // because this check runs first.
    if (normalized.contains("build failed") || normalized.contains("failure:") || normalized.startsWith("e:") ||
      normalized.contains("exception") || normalized.contains("error:")) return Severity.ERROR;
    if (normalized.contains("warning") || normalized.contains("obsolete") || normalized.startsWith("note:") ||
      normalized.contains("deprecated")) return Severity.WARNING;
    return Severity.INFO;
  }

  public static String progressText(String rawLine) {
    String line = rawLine == null ? "" : rawLine.trim();
    if (line.isEmpty()) return "正在执行构建任务";
    String normalized = line.toLowerCase(Locale.US);
    // These known messages are checked before severity, so a matching line gets its fixed text
    // even if it would otherwise count as an error or warning.
    if (normalized.contains("still waiting for package manifests")) {
      return "正在等待 Android SDK 清单（网络检查）";
    }
    if (normalized.contains("platform-tools package is not installed")) {
      return "SDK 缺少 platform-tools 元数据，继续使用本地工具";
    }
    if (normalized.contains("license for package") && normalized.contains("not accepted")) {
      return "SDK 许可未写入本地缓存，正在继续构建";
    }
    if (normalized.startsWith("chmod 0755") || normalized.startsWith("chmod_failed=")) {
      return "正在修复构建工具权限";
    }
    switch (severity(line)) {
      case ERROR: return "构建错误：" + compact(line);
      case WARNING: return "构建提示：" + compact(line);
      default: return compact(line);
    }
  }

  private static String compact(String line) {
    String compact = line.replaceAll("\\s+", " ");
    // Runs of whitespace collapse to one space. Above 140 characters, the first 137 plus "..."
    // make exactly 140, so a 200-character line becomes 140 characters.
    return compact.length() > 140 ? compact.substring(0, 137) + "..." : compact;
  }
}
