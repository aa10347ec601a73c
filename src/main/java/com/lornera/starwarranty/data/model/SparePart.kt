package com.lornera.starwarranty.data.model

import java.util.UUID

/** 配件：数量与是否已购买。 */
data class SparePart(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String = "",
    val name: String = "",
    val quantity: Int = 1,
    val purchased: Boolean = false,
)
