/*
 * Gives every image record index the same content type, so all list slots can be reused for one
 * another.
 */
package com.oblano.color.ui

import com.oblano.color.data.AiImageRecord

/** 图像凭证条目的内容类型，供 LazyColumn 复用同类槽位。 */
class ImageRecordContentType(private val items: List<AiImageRecord>) : (Int) -> String {
    override fun invoke(index: Int): String = "image_record"
}
