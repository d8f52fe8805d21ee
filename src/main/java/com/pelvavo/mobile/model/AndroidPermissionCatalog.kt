/*
 * Provides a fixed catalog of common Android permissions, each with a Chinese label and group. It
 * also holds the default permission set and a normalizer that turns loosely typed input into a
 * full manifest permission name.
 */
package com.pelvavo.mobile.model

object AndroidPermissionCatalog {
    /**
     * Grouping depends only on exact equality of these group strings, so a new entry must reuse
     * the same literal to join an existing group.
     */
    val all = listOf(
        AndroidPermission("android.permission.INTERNET", "访问网络", "网络"),
        AndroidPermission("android.permission.ACCESS_NETWORK_STATE", "读取网络状态", "网络"),
        AndroidPermission("android.permission.ACCESS_WIFI_STATE", "读取 Wi-Fi 状态", "网络"),
        AndroidPermission("android.permission.CHANGE_WIFI_STATE", "更改 Wi-Fi 状态", "网络"),
        AndroidPermission("android.permission.POST_NOTIFICATIONS", "发送通知", "通知与后台"),
        AndroidPermission("android.permission.VIBRATE", "控制振动", "通知与后台"),
        AndroidPermission("android.permission.WAKE_LOCK", "保持设备唤醒", "通知与后台"),
        AndroidPermission("android.permission.SYSTEM_ALERT_WINDOW", "显示悬浮窗", "特殊权限"),
        AndroidPermission("android.permission.CAMERA", "使用相机", "相机与麦克风"),
        AndroidPermission("android.permission.RECORD_AUDIO", "使用麦克风", "相机与麦克风"),
        AndroidPermission("android.permission.ACCESS_COARSE_LOCATION", "访问大致位置", "位置"),
        AndroidPermission("android.permission.ACCESS_FINE_LOCATION", "访问精确位置", "位置"),
        AndroidPermission("android.permission.READ_MEDIA_IMAGES", "读取照片", "媒体"),
        AndroidPermission("android.permission.READ_MEDIA_VIDEO", "读取视频", "媒体"),
        AndroidPermission("android.permission.READ_MEDIA_AUDIO", "读取音频", "媒体"),
        AndroidPermission("android.permission.READ_EXTERNAL_STORAGE", "读取旧版存储", "媒体"),
        AndroidPermission("android.permission.WRITE_EXTERNAL_STORAGE", "写入旧版存储", "媒体"),
        AndroidPermission("android.permission.BLUETOOTH_SCAN", "扫描蓝牙设备", "蓝牙"),
        AndroidPermission("android.permission.BLUETOOTH_CONNECT", "连接蓝牙设备", "蓝牙"),
        AndroidPermission("android.permission.BLUETOOTH_ADVERTISE", "广播蓝牙设备", "蓝牙"),
    )

    /**
     * Holds manifest names rather than AndroidPermission objects, and contains only INTERNET.
     */
    val defaultPermissions = setOf("android.permission.INTERNET")

    fun normalize(value: String): String {
        // Trims whitespace first and then surrounding double or single quotes, so " 'CAMERA' "
        // becomes CAMERA. Whitespace inside the quotes is kept.
        val clean = value.trim().trim('"', '\'')
        // Names without the android.permission. prefix keep only the text after the last dot. For
        // example, com.x.CAMERA and CAMERA both become android.permission.CAMERA.
        return if (clean.startsWith("android.permission.")) clean else "android.permission.${clean.substringAfterLast('.')}"
    }
}
