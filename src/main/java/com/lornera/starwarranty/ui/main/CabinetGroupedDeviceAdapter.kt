package com.lornera.starwarranty.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device

/**
 * 按房间分组的紧凑列表：每个房间一行标题，未填房间的设备归入「未分房间」，放在最后。
 * 设备行由 [bindCabinetCompactCard] 绑定。
 */
class CabinetGroupedDeviceAdapter(
    private val onClick: (Device) -> Unit,
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 行：String 为分组标题，Device 为设备。 */
    private var rows: List<Any> = emptyList()

    fun submit(devices: List<Device>) {
        val groups = devices.groupBy { it.room.trim() }
        // sortedBy is stable: rooms keep their first-seen order, the "" group moves to the end.
        val rooms = groups.keys.sortedBy { it.isEmpty() }
        rows = rooms.flatMap { room -> listOf<Any>(room) + groups.getValue(room) }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = if (rows[position] is Device) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.widget_cabinet_device_compact else R.layout.widget_cabinet_group_header
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row is Device) {
            bindCabinetCompactCard(holder.itemView, row, onClick, onEdit, onDelete)
        } else {
            (holder.itemView as TextView).text =
                (row as String).ifEmpty { holder.itemView.context.getString(R.string.cabinet_group_no_room) }
        }
    }

    override fun getItemCount(): Int = rows.size
}
