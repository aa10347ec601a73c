package com.lornera.starwarranty.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Repair
import com.lornera.starwarranty.data.model.SparePart
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.SparePartRepository
import com.lornera.starwarranty.ui.tools.PhotoEvidenceFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 工坊：全部维修记录（新增 / 长按删除）、全部配件（点按切换已购买）、拍照凭证工具入口。
 */
class WorkshopFragment : Fragment() {

    private lateinit var rvRepairs: RecyclerView
    private lateinit var tvRepairsEmpty: TextView
    private lateinit var rvParts: RecyclerView
    private lateinit var tvPartsEmpty: TextView

    private val repairObserver: () -> Unit = { renderRepairs() }
    private val partObserver: () -> Unit = { renderParts() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_workshop, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvRepairs = view.findViewById(R.id.rv_repairs)
        tvRepairsEmpty = view.findViewById(R.id.tv_repairs_empty)
        rvParts = view.findViewById(R.id.rv_parts)
        tvPartsEmpty = view.findViewById(R.id.tv_parts_empty)
        rvRepairs.layoutManager = LinearLayoutManager(requireContext())
        rvParts.layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<TextView>(R.id.btn_add_repair).setOnClickListener { addRepair() }
        view.findViewById<TextView>(R.id.btn_photo_tool).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .hide(this)
                .add(R.id.fragment_container, PhotoEvidenceFragment())
                .addToBackStack(null)
                .commit()
        }
        RepairRepository.observe(repairObserver)
        SparePartRepository.observe(partObserver)
        renderRepairs()
        renderParts()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RepairRepository.unobserve(repairObserver)
        SparePartRepository.unobserve(partObserver)
    }

    private fun deviceName(deviceId: String): String = DeviceRepository.findById(deviceId)?.name ?: "—"

    private fun renderRepairs() {
        val list = RepairRepository.getAll()
        tvRepairsEmpty.isVisible = list.isEmpty()
        rvRepairs.isVisible = list.isNotEmpty()
        rvRepairs.adapter = RepairsAdapter(list)
    }

    private fun renderParts() {
        val list = SparePartRepository.getAll()
        tvPartsEmpty.isVisible = list.isEmpty()
        rvParts.isVisible = list.isNotEmpty()
        rvParts.adapter = PartsAdapter(list)
    }

    private fun addRepair() {
        val context = requireContext()
        val devices = DeviceRepository.getAll()
        if (devices.isEmpty()) {
            Toast.makeText(context, R.string.toast_add_device_first, Toast.LENGTH_SHORT).show()
            return
        }
        val pad = (16 * resources.displayMetrics.density).toInt()
        val spDevice = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, devices.map { it.name })
        }
        val edtDate = EditText(context).apply {
            hint = getString(R.string.repair_field_date)
            setText(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        }
        val edtFault = EditText(context).apply { hint = getString(R.string.repair_field_fault) }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(spDevice)
            addView(edtDate)
            addView(edtFault)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.repair_dialog_title_add)
            .setView(layout)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val fault = edtFault.text.toString().trim()
                if (fault.isBlank()) {
                    Toast.makeText(context, R.string.repair_toast_fault_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                RepairRepository.add(
                    Repair(
                        deviceId = devices[spDevice.selectedItemPosition].id,
                        repairDate = edtDate.text.toString().trim(),
                        faultDesc = fault
                    )
                )
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private inner class RepairsAdapter(private val items: List<Repair>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context).apply {
                setPadding(0, 12, 0, 12)
                textSize = 13f
                setTextColor(parent.context.getColor(R.color.text_primary))
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = "[${item.repairDate}] ${deviceName(item.deviceId)} · ${item.faultDesc}"
            holder.itemView.setOnLongClickListener {
                AlertDialog.Builder(holder.itemView.context)
                    .setTitle(R.string.repair_dialog_delete_title)
                    .setPositiveButton(R.string.common_delete) { _, _ -> RepairRepository.delete(item.id) }
                    .setNegativeButton(R.string.common_cancel, null)
                    .show()
                true
            }
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class PartsAdapter(private val items: List<SparePart>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_part, parent, false)
            // 工坊只切换购买状态，删除留在详情页
            v.findViewById<View>(R.id.btn_delete).visibility = View.GONE
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val ctx = holder.itemView.context
            holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
            holder.itemView.findViewById<TextView>(R.id.tv_sub).text = "${deviceName(item.deviceId)} ×${item.quantity}"
            holder.itemView.findViewById<TextView>(R.id.tv_status).text =
                ctx.getString(if (item.purchased) R.string.part_status_purchased else R.string.part_status_pending)
            holder.itemView.setOnClickListener { SparePartRepository.update(item.copy(purchased = !item.purchased)) }
        }

        override fun getItemCount(): Int = items.size
    }
}
