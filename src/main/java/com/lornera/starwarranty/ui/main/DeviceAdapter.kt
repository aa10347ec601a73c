/*
 * Adapter for the general device list. Each row inflates widget_device_card and is filled by
 * bindDeviceCard, which receives three no-argument lambdas, each calling one constructor callback
 * with the row's device. onClick defaults to doing nothing, so callers may pass only edit and
 * delete.
 */
package com.lornera.starwarranty.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device

class DeviceAdapter(
    private val onClick: (Device) -> Unit = {},
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    // The adapter owns its own list. submitList clears and refills it, so later changes to the
    // caller's list do not reach the rows.
    private val list = mutableListOf<Device>()

    fun submitList(newList: List<Device>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(device: Device) {
            // The device is captured in each closure, unlike the cabinet binder, which takes the
            // callbacks and the device separately.
            bindDeviceCard(itemView, device, { onClick(device) }, { onEdit(device) }, { onDelete(device) })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.widget_device_card, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size
}
