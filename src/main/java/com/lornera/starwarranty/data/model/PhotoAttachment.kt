package com.lornera.starwarranty.data.model

import java.util.UUID

/** 照片凭证。type 为 "invoice" / "warranty" / "nameplate" / "other"，path 为保存的 JPEG 文件。 */
data class PhotoAttachment(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String = "",
    val type: String = "other",
    val path: String = "",
)
