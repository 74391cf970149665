/*
 * Holds one offline map pack's name, size, creation time and deletion flag.
 */
package com.garverel.farwide.screens.mapview

data class OfflineMapPackInfo(
    var offlinePackName: String = "",
    var packSize: Float = 0f,
    val createTime: String = "",
    var isDeleted: Boolean = false
)
