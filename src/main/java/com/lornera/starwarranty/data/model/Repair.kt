package com.lornera.starwarranty.data.model

import java.util.UUID

/** 维修记录，repairDate 为 "yyyy-MM-dd"。 */
data class Repair(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String = "",
    val repairDate: String = "",
    val faultDesc: String = "",
)
