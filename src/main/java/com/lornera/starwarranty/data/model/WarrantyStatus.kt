package com.lornera.starwarranty.data.model

/** 保修状态：在保 / 30 天内过保 / 已过保 / 未填保修期。 */
enum class WarrantyStatus { ACTIVE, EXPIRING_SOON, EXPIRED, UNKNOWN }
