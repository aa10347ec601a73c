/*
 * RecyclerView adapter that inflates widget_cabinet_device_large for each row. It leaves all
 * binding to bindCabinetLargeCard, passing on the three callbacks given at construction. Calling
 * submit replaces the whole list and redraws every row.
 */
package com.lornera.starwarranty.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device

class CabinetLargeDeviceAdapter(
    private val onClick: (Device) -> Unit,
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit
) : RecyclerView.Adapter<CabinetLargeDeviceAdapter.VH>() {

    /**
     * Keeps the caller's list reference. Only submit notifies RecyclerView, so later changes to
     * that list are not announced.
     */
    private var items: List<Device> = emptyList()

    fun submit(devices: List<Device>) {
        items = devices
        // Rebinds every row, with no diffing or change animations.
        notifyDataSetChanged()
    }

    /**
     * Declared inner so that bind can reach the adapter's callbacks.
     */
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(device: Device) {
            bindCabinetLargeCard(itemView, device, onClick, onEdit, onDelete)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.widget_cabinet_device_large,
            parent,
            false
        )
        return VH(itemView)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
