/*
 * Fills the large cabinet card from a Device. The name, brand/model, tag visibility and listener
 * rules match the compact card, but no stripe color is set. The countdown has three cases:
 * unknown, expired, or a positive day count. Each bind overwrites all texts and listeners, which
 * lets the adapter reuse views.
 */
package com.lornera.starwarranty.ui.main

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device

/**
 * 与 [CabinetLargeDeviceAdapter] 共用。
 */
fun bindCabinetLargeCard(
    itemView: View,
    device: Device,
    onClick: (Device) -> Unit,
    onEdit: (Device) -> Unit,
    onDelete: (Device) -> Unit
) {
    val tvDaysBig = itemView.findViewById<TextView>(R.id.tv_days_big)
    val tvDaysLabel = itemView.findViewById<TextView>(R.id.tv_days_label)
    val tvName = itemView.findViewById<TextView>(R.id.tv_device_name)
    val tvBrandModel = itemView.findViewById<TextView>(R.id.tv_brand_model)
    val tvTagRoom = itemView.findViewById<TextView>(R.id.tv_tag_room)
    val tvTagCategory = itemView.findViewById<TextView>(R.id.tv_tag_category)
    val ctx = itemView.context

    tvName.text = device.name
    // Brand and model are joined with " · " only when both are non-blank, and the line is hidden
    // when the result is empty.
    val brandModel = buildString {
        if (device.brand.isNotBlank()) append(device.brand)
        if (device.model.isNotBlank()) {
            if (isNotEmpty()) append(" · ")
            append(device.model)
        }
    }
    tvBrandModel.text = brandModel
    tvBrandModel.isVisible = tvBrandModel.text.isNotBlank()

    // A null result shows "--" with the unknown label. Zero or negative days show "0" as expired,
    // so -3 shows "0" and 12 shows "12".
    val d = device.daysUntilExpiry()
    when {
        d == null -> {
            tvDaysBig.text = "--"
            tvDaysLabel.text = ctx.getString(R.string.cabinet_large_days_unknown)
        }
        d <= 0 -> {
            tvDaysBig.text = "0"
            tvDaysLabel.text = ctx.getString(R.string.archive_countdown_expired)
        }
        else -> {
            tvDaysBig.text = d.toString()
            tvDaysLabel.text = ctx.getString(R.string.archive_countdown_days_label)
        }
    }

    tvTagRoom.text = device.room
    tvTagRoom.isVisible = device.room.isNotBlank()
    tvTagCategory.text = device.category
    tvTagCategory.isVisible = device.category.isNotBlank()

    // The card forwards to onClick, and the edit and delete views forward to their own callbacks,
    // each with the bound device.
    itemView.setOnClickListener { onClick(device) }
    itemView.findViewById<TextView>(R.id.tv_action_edit).setOnClickListener { onEdit(device) }
    itemView.findViewById<TextView>(R.id.tv_action_delete).setOnClickListener { onDelete(device) }
}
