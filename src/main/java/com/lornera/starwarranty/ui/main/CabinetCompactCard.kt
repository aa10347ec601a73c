/*
 * Fills a compact cabinet card view from a Device. It looks up child views by id and writes the
 * name, a joined brand/model line, and the room and category tags. A countdown of days to warranty
 * expiry also picks the color of a stripe view. Blank texts hide their views, and the card and its
 * edit and delete views pass the same device to the three callbacks. Each call rewrites every
 * field it touches, so a recycled view keeps nothing from its previous device.
 */
package com.lornera.starwarranty.ui.main

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device

fun bindCabinetCompactCard(
    itemView: View,
    device: Device,
    onClick: (Device) -> Unit,
    onEdit: (Device) -> Unit,
    onDelete: (Device) -> Unit
) {
    val ctx = itemView.context
    val stripe = itemView.findViewById<View>(R.id.view_warranty_stripe)
    val tvDays = itemView.findViewById<TextView>(R.id.tv_days_big)
    val tvLabel = itemView.findViewById<TextView>(R.id.tv_days_label)
    val tvName = itemView.findViewById<TextView>(R.id.tv_device_name)
    val tvBrand = itemView.findViewById<TextView>(R.id.tv_brand_model)
    val tvRoom = itemView.findViewById<TextView>(R.id.tv_tag_room)
    val tvCat = itemView.findViewById<TextView>(R.id.tv_tag_category)

    tvName.text = device.name
    // A " · " separator goes in only when both parts are non-blank. For example, brand "Acme" with
    // a blank model gives "Acme", and both present give "Acme · X1".
    val brandModel = buildString {
        if (device.brand.isNotBlank()) append(device.brand)
        if (device.model.isNotBlank()) {
            if (isNotEmpty()) append(" · ")
            append(device.model)
        }
    }
    tvBrand.text = brandModel
    // With neither part present the joined string is empty, so the line is hidden.
    tvBrand.isVisible = tvBrand.text.isNotBlank()

    val days = device.daysUntilExpiry()
    // Primary stays as the stripe color for unknown days and for more than 90 days.
    var stripeColor = R.color.primary
    if (days == null) {
        tvDays.text = "--"
        tvLabel.text = ctx.getString(R.string.cabinet_large_days_unknown)
    } else if (days <= 0L) {
        tvDays.text = "0"
        tvLabel.text = ctx.getString(R.string.archive_countdown_expired)
        stripeColor = R.color.error
    } else if (days <= 30L) {
        tvDays.text = days.toString()
        tvLabel.text = ctx.getString(R.string.archive_countdown_days_label)
        stripeColor = R.color.error
    } else if (days <= 90L) {
        tvDays.text = days.toString()
        tvLabel.text = ctx.getString(R.string.archive_countdown_days_label)
        stripeColor = R.color.secondary
    } else {
        tvDays.text = days.toString()
        tvLabel.text = ctx.getString(R.string.archive_countdown_days_label)
    }
    stripe.setBackgroundColor(ContextCompat.getColor(ctx, stripeColor))

    tvRoom.text = device.room
    tvRoom.isVisible = device.room.isNotBlank()
    tvCat.text = device.category
    tvCat.isVisible = device.category.isNotBlank()

    // Listeners are replaced on every bind, so each one captures the device currently shown.
    itemView.setOnClickListener { onClick(device) }
    itemView.findViewById<TextView>(R.id.tv_action_edit).setOnClickListener { onEdit(device) }
    itemView.findViewById<TextView>(R.id.tv_action_delete).setOnClickListener { onDelete(device) }
}
