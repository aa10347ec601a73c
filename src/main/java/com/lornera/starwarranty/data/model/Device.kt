package com.lornera.starwarranty.data.model

import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 设备档案。所有字段带默认值，便于 Gson 反序列化。
 * 日期统一为 "yyyy-MM-dd"。
 */
data class Device(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val brand: String = "",
    val model: String = "",
    val room: String = "",
    val category: String = "",
    val price: Double = 0.0,
    val purchaseDate: String = "",
    val warrantyMonths: Int = 0,
    val serial: String = "",
    val note: String = "",
) {

    /** 保修截止日 = 购买日期 + 保修月数；日期为空、无法解析或月数 ≤ 0 时返回 ""。 */
    fun warrantyEndDate(): String {
        if (warrantyMonths <= 0) return ""
        val purchase = parseDate(purchaseDate) ?: return ""
        val cal = Calendar.getInstance().apply {
            time = purchase
            add(Calendar.MONTH, warrantyMonths)
        }
        return dateFormat().format(cal.time)
    }

    /** 距保修截止的天数，过期后为负；没有截止日时为 null。 */
    fun daysUntilExpiry(): Long? {
        val end = parseDate(warrantyEndDate()) ?: return null
        val today = parseDate(dateFormat().format(Date())) ?: return null
        // 四舍五入抵消夏令时造成的 ±1 小时
        return Math.round((end.time - today.time) / 86_400_000.0)
    }

    fun warrantyStatus(): WarrantyStatus {
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            days < 0 -> WarrantyStatus.EXPIRED
            days <= 30 -> WarrantyStatus.EXPIRING_SOON
            else -> WarrantyStatus.ACTIVE
        }
    }

    /** 价格标签，如 "¥2999"；价格 ≤ 0 时为空。 */
    fun priceTagText(): String =
        if (price <= 0) "" else "¥" + BigDecimal.valueOf(price).stripTrailingZeros().toPlainString()

    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }

    private fun parseDate(date: String): Date? {
        if (date.isBlank()) return null
        return try {
            dateFormat().parse(date)
        } catch (_: ParseException) {
            null
        }
    }
}
