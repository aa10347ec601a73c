/*
 * Fills one device card's child views from a Device and wires its three click callbacks. Optional
 * fields appear only when they have content, and hidden ones use GONE so they take no space. The
 * warranty capsule takes its background, text color and label from the device's warranty status.
 * Each call overwrites the texts, visibilities and listeners it sets, so a reused view keeps
 * nothing from the previous device.
 */
package com.lornera.starwarranty.ui.main

import android.view.View
import android.widget.TextView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.WarrantyStatus

/**
 * 将单台设备数据填充到一张设备 card 上。
 *
 * @param itemView 卡片根 View（含全部子 View）
 * @param device 源数据
 * @param onClick 点击整张卡片回调
 * @param onEdit 点击编辑回调
 * @param onDelete 点击删除回调
 */
fun bindDeviceCard(
    itemView: View,
    device: Device,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each id must exist in itemView's layout; a null from findViewById fails the non-null
    // TextView declaration with an exception.
    val tvName: TextView = itemView.findViewById(R.id.tv_device_name)
    val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
    val tvBrandModel: TextView = itemView.findViewById(R.id.tv_brand_model)
    val tvTagRoom: TextView = itemView.findViewById(R.id.tv_tag_room)
    val tvTagCategory: TextView = itemView.findViewById(R.id.tv_tag_category)
    val tvTagPrice: TextView = itemView.findViewById(R.id.tv_tag_price)
    val tvWarrantyEnd: TextView = itemView.findViewById(R.id.tv_warranty_end)
    val tvInfoPurchase: TextView = itemView.findViewById(R.id.tv_info_purchase)
    val tvInfoWarranty: TextView = itemView.findViewById(R.id.tv_info_warranty)
    val tvInfoSerial: TextView = itemView.findViewById(R.id.tv_info_serial)
    val tvActionEdit: TextView = itemView.findViewById(R.id.tv_action_edit)
    val tvActionDelete: TextView = itemView.findViewById(R.id.tv_action_delete)

    val context = itemView.context

    tvName.text = device.name

    // 品牌 · 型号（任一为空则降级显示另一项；都空则隐藏）
    val brandModelText = buildString {
        if (device.brand.isNotBlank()) append(device.brand)
        if (device.model.isNotBlank()) {
            if (isNotEmpty()) append(" · ")
            append(device.model)
        }
    }
    tvBrandModel.text = brandModelText
    tvBrandModel.visibility = if (tvBrandModel.text.isNotBlank()) View.VISIBLE else View.GONE

    // 状态胶囊：依据 warrantyStatus 切换背景 + 文字颜色 + 文字
    val status = device.warrantyStatus()
    val tags = when (status) {
        WarrantyStatus.ACTIVE -> Triple(R.drawable.bg_device_status, R.color.brand_dark, R.string.device_card_status_active)
        WarrantyStatus.EXPIRING_SOON -> Triple(R.drawable.bg_device_status_warn, R.color.error, R.string.device_card_status_expiring)
        WarrantyStatus.EXPIRED -> Triple(R.drawable.bg_device_status_expired, R.color.text_hint, R.string.device_card_status_expired)
        WarrantyStatus.UNKNOWN -> Triple(R.drawable.bg_device_status_expired, R.color.text_hint, R.string.device_card_status_expired)
    }
    tvStatus.setBackgroundResource(tags.first)
    tvStatus.setTextColor(context.getColor(tags.second))
    tvStatus.text = context.getString(tags.third)
    tvStatus.visibility = if (status == WarrantyStatus.UNKNOWN) View.GONE else View.VISIBLE

    // 3 个分类标签（room / category / price）：空则隐藏对应标签
    tvTagRoom.text = device.room
    tvTagRoom.visibility = if (device.room.isNotBlank()) View.VISIBLE else View.GONE
    tvTagCategory.text = device.category
    tvTagCategory.visibility = if (device.category.isNotBlank()) View.VISIBLE else View.GONE
    val priceTagText = device.priceTagText()
    tvTagPrice.text = priceTagText
    tvTagPrice.visibility = if (priceTagText.isNotBlank()) View.VISIBLE else View.GONE

    // 保至日期：endDate 为空则整行隐藏
    val endDate = device.warrantyEndDate()
    // A blank end date gives an empty text instead of a format with a blank argument, and the line
    // is hidden.
    tvWarrantyEnd.text = if (endDate.isNotBlank()) {
        context.getString(R.string.device_warranty_end_fmt, endDate)
    } else {
        ""
    }
    tvWarrantyEnd.visibility = if (endDate.isNotBlank()) View.VISIBLE else View.GONE

    // 信息网格：购买日期 / 质保时长 / 序列号（为空则整格隐藏）
    tvInfoPurchase.apply {
        text = if (device.purchaseDate.isNotBlank()) context.getString(R.string.device_card_purchase_fmt, device.purchaseDate) else ""
        visibility = if (device.purchaseDate.isNotBlank()) View.VISIBLE else View.GONE
    }
    tvInfoWarranty.apply {
        // Only a positive month count is shown: 24 is passed as the format argument, while 0 or a
        // negative count hides the cell.
        text = if (device.warrantyMonths > 0) context.getString(R.string.device_card_warranty_fmt, device.warrantyMonths) else ""
        visibility = if (device.warrantyMonths > 0) View.VISIBLE else View.GONE
    }
    tvInfoSerial.apply {
        text = if (device.serial.isNotBlank()) context.getString(R.string.device_card_serial_fmt, device.serial) else ""
        visibility = if (device.serial.isNotBlank()) View.VISIBLE else View.GONE
    }

    // 操作按钮（TextView 模拟）：编辑 / 删除
    tvActionEdit.text = context.getString(R.string.device_card_action_edit)
    // Listeners are replaced on every call, so a reused card calls the callbacks passed for its
    // current device.
    tvActionEdit.setOnClickListener { onEdit() }
    tvActionDelete.text = context.getString(R.string.device_card_action_delete)
    tvActionDelete.setOnClickListener { onDelete() }

    // 整张 card 点击
    itemView.setOnClickListener { onClick() }
}
