/*
 * Lists the devices whose warranty status is EXPIRING_SOON, soonest expiry first, along with a
 * count and a row of at most six name-and-days chips. renderList rebuilds all of this from
 * DeviceRepository.getAll(). It runs on every onResume and whenever the repository notifies the
 * observer, which is registered once the views exist and removed in onDestroyView. Tapping a row
 * or its edit button passes the device id to the host MainActivity. With any other host, as?
 * yields null and the tap does nothing.
 */
package com.lornera.starwarranty.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.WarrantyStatus
import com.lornera.starwarranty.data.repo.DeviceRepository

/**
 * 即将过保列表页。
 *
 * 数据源：[DeviceRepository.getAll] 过滤 [WarrantyStatus.EXPIRING_SOON]，剩余天数升序。
 */
class ExpiringSoonFragment : Fragment() {

    private lateinit var rvExpiring: RecyclerView
    private lateinit var cardExpiringEmpty: View
    private lateinit var tvExpiringCount: TextView
    private lateinit var btnBack: TextView
    private lateinit var llExpiringChips: LinearLayout
    private lateinit var adapter: CabinetExpiringAdapter

    /**
     * Kept in a field so observe and unobserve receive the same function object. A lambda written
     * separately at each call would be a different object.
     */
    private val observerCallback: () -> Unit = { renderList() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_expiring_soon, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: views and the adapter must be set before observe, because any
        // notification calls renderList, which uses both.
        bindViews(view)
        setupRecyclerView()
        setupListeners()
        DeviceRepository.observe(observerCallback)
    }

    override fun onResume() {
        super.onResume()
        renderList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observerCallback)
    }

    private fun bindViews(view: View) {
        rvExpiring = view.findViewById(R.id.rv_expiring)
        cardExpiringEmpty = view.findViewById(R.id.card_expiring_empty)
        tvExpiringCount = view.findViewById(R.id.tv_expiring_count)
        btnBack = view.findViewById(R.id.btn_back)
        llExpiringChips = view.findViewById(R.id.ll_expiring_chips)
    }

    private fun setupRecyclerView() {
        adapter = CabinetExpiringAdapter { device -> navigateToEdit(device) }
        rvExpiring.layoutManager = LinearLayoutManager(requireContext())
        rvExpiring.adapter = adapter
        rvExpiring.isNestedScrollingEnabled = false
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            (activity as? MainActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun renderList() {
        // A device whose daysUntilExpiry is null sorts last through Long.MAX_VALUE. For example,
        // days 3, null and 10 end up ordered 3, 10, null.
        val list = DeviceRepository.getAll()
            .filter { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
            .sortedBy { it.daysUntilExpiry() ?: Long.MAX_VALUE }

        adapter.submitList(list)
        tvExpiringCount.text = getString(R.string.expiring_section_count_fmt, list.size)

        // An empty result swaps the list for the empty-state card, while the count above still
        // shows 0.
        val empty = list.isEmpty()
        rvExpiring.visibility = if (empty) View.GONE else View.VISIBLE
        cardExpiringEmpty.visibility = if (empty) View.VISIBLE else View.GONE

        // The chips are cleared first so that repeated renders replace them instead of adding to
        // them.
        llExpiringChips.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // After sorting, the first six entries are the six nearest expiries. Each chip is inflated
        // unattached and then added explicitly.
        list.take(6).forEach { dev ->
            val chip = inflater.inflate(
                R.layout.widget_filter_chip,
                llExpiringChips,
                false,
            ) as TextView
            // A null day count shows as 0 in the chip text.
            val days = dev.daysUntilExpiry() ?: 0L
            chip.text = getString(R.string.expiring_cabinet_chip_fmt, dev.name, days)
            llExpiringChips.addView(chip)
        }
    }

    private fun navigateToEdit(device: Device) {
        (activity as? MainActivity)?.navigateToCabinetAndEdit(device.id)
    }

    /**
     * 即将过保卡片列表适配器（日数 + 名称 + 元信息 + 编辑按钮）。
     */
    private class CabinetExpiringAdapter(
        private val onEdit: (Device) -> Unit,
    ) : RecyclerView.Adapter<CabinetExpiringAdapter.Holder>() {
        /**
         * The adapter keeps its own list. submitList replaces the whole list, and
         * notifyDataSetChanged rebinds every visible row.
         */
        private val items = mutableListOf<Device>()

        fun submitList(list: List<Device>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.widget_cabinet_expiring_row, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position], onEdit)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(device: Device, onEdit: (Device) -> Unit) {
                val ctx = itemView.context
                // A null day count shows as 0, the same as in the chips.
                val days = device.daysUntilExpiry() ?: 0L
                itemView.findViewById<TextView>(R.id.tv_cabinet_days).text = days.toString()
                itemView.findViewById<TextView>(R.id.tv_cabinet_name).text = device.name

                val meta = itemView.findViewById<TextView>(R.id.tv_cabinet_meta)
                // Joins brand, model and room with " · " and skips blank parts, so "Acme", a blank
                // model and "Kitchen" give "Acme · Kitchen".
                val parts = buildString {
                    if (device.brand.isNotBlank()) append(device.brand)
                    if (device.model.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append(device.model)
                    }
                    if (device.room.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append(device.room)
                    }
                }
                meta.text = parts

                // The end date is formatted as returned, and this line stays visible whatever the
                // value.
                val endStr = device.warrantyEndDate()
                itemView.findViewById<TextView>(R.id.tv_cabinet_end).text =
                    ctx.getString(R.string.device_warranty_end_fmt, endStr)

                itemView.findViewById<TextView>(R.id.btn_cabinet_edit).setOnClickListener {
                    onEdit(device)
                }
                // Both the row and its edit button call onEdit with the bound device. Because they
                // are reset on each bind, a reused row always reports its current device.
                itemView.setOnClickListener { onEdit(device) }
            }
        }
    }
}
