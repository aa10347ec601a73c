package com.lornera.starwarranty.data.model

/** 档案页风险卡片与设备柜过滤共用的保修分段。 */
enum class WarrantyRiskBucket { WITHIN_30, WITHIN_90, EXPIRED }
