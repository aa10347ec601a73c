package com.lornera.starwarranty.data.model

import java.util.UUID

/** 备忘。deviceId 为空表示全局备忘；colorTag 选卡片底色。 */
data class MemoNote(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String = "",
    val content: String = "",
    val colorTag: Int = 0,
)
