/*
 * Holds the figures from DraftStorage.usage; totalBytes adds both byte sums.
 */
package com.oblano.color.data

/** 草稿原图和编辑记录分别统计的存储占用。 */
data class DraftStorageUsage(
    val originalCount: Int,
    val originalBytes: Long,
    val recordCount: Int,
    val recordBytes: Long,
) {
    val totalBytes: Long get() = originalBytes + recordBytes
}
