/*
 * Builds a plain-text inventory from the device and repair repositories. It writes a count header,
 * then one numbered block per device with a labelled line for each non-blank field, followed by
 * that device's repairs. Repairs are read once and matched per device by deviceId, so a repair
 * whose device is gone never appears.
 */
package com.lornera.starwarranty.util

import com.lornera.starwarranty.data.model.WarrantyStatus
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.RepairRepository

/**
 * 把全部设备及其维修记录导出为纯文本清单（复制到剪贴板 / 预览）。
 */
object TextExporter {

    fun export(): String {
        val devices = DeviceRepository.getAll()
        // Returns before the repairs are read.
        if (devices.isEmpty()) return "暂无设备"
        val repairs = RepairRepository.getAll()
        return buildString {
            append("设备清单（共 ${devices.size} 台）\n")
            devices.forEachIndexed { i, d ->
                append("\n${i + 1}. ${d.name}\n")
                // Blank parts are dropped before joining: brand "海尔" with a blank model gives
                // "海尔", and two blanks give "", which line() skips.
                line("品牌型号", listOf(d.brand, d.model).filter { it.isNotBlank() }.joinToString(" · "))
                line("位置品类", listOf(d.room, d.category).filter { it.isNotBlank() }.joinToString(" · "))
                line("购买日期", d.purchaseDate)
                val end = d.warrantyEndDate()
                // The status is added only when an end date exists, for example "2025-03-15（在保）".
                line("保修至", if (end.isBlank()) "" else "$end（${statusLabel(d.warrantyStatus())}）")
                line("价格", d.priceTagText())
                line("序列号", d.serial)
                line("备注", d.note)
                val own = repairs.filter { it.deviceId == d.id }
                if (own.isNotEmpty()) {
                    append("   维修记录：\n")
                    own.forEach { append("     [${it.repairDate}] ${it.faultDesc}\n") }
                }
            }
        }
    }

    /** 空值不输出该行。 */
    private fun StringBuilder.line(label: String, value: String) {
        // isNotBlank also skips values that hold only whitespace.
        if (value.isNotBlank()) append("   $label：$value\n")
    }

    /**
     * The when is exhaustive over the enum, so a new WarrantyStatus value will not compile until
     * it is mapped here.
     */
    private fun statusLabel(status: WarrantyStatus): String = when (status) {
        WarrantyStatus.ACTIVE -> "在保"
        WarrantyStatus.EXPIRING_SOON -> "即将过保"
        WarrantyStatus.EXPIRED -> "已过保"
        WarrantyStatus.UNKNOWN -> "未填保修期"
    }
}
