package com.lornera.starwarranty.data.model

/**
 * 保修风险统计。分段规则只写在 [matches]：
 * 已过保为剩余天数 < 0，30 天内为 0..30，90 天内为 0..90；没有截止日的设备不属于任何分段。
 */
object WarrantyRiskStats {

    fun matches(device: Device, bucket: WarrantyRiskBucket): Boolean {
        val days = device.daysUntilExpiry() ?: return false
        return when (bucket) {
            WarrantyRiskBucket.WITHIN_30 -> days in 0..30
            WarrantyRiskBucket.WITHIN_90 -> days in 0..90
            WarrantyRiskBucket.EXPIRED -> days < 0
        }
    }

    fun countWithin30(devices: List<Device>): Int = devices.count { matches(it, WarrantyRiskBucket.WITHIN_30) }
    fun countWithin90(devices: List<Device>): Int = devices.count { matches(it, WarrantyRiskBucket.WITHIN_90) }
    fun countExpired(devices: List<Device>): Int = devices.count { matches(it, WarrantyRiskBucket.EXPIRED) }
}
