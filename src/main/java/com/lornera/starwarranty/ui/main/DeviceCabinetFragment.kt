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
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.WarrantyRiskBucket
import com.lornera.starwarranty.data.model.WarrantyRiskStats
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.TagRepository

/**
 * 设备柜：设备列表（三种卡片样式切换）、新增 / 编辑表单、删除确认、保修风险 / 房间 / 品类过滤。
 */
class DeviceCabinetFragment : Fragment() {

    private lateinit var rvDevices: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var llFilter: LinearLayout

    private val deviceAdapter = DeviceAdapter(::openDetail, { openEditForm(it.id) }, ::confirmDelete)
    private val largeAdapter = CabinetLargeDeviceAdapter(::openDetail, { openEditForm(it.id) }, ::confirmDelete)
    private val groupedAdapter = CabinetGroupedDeviceAdapter(::openDetail, { openEditForm(it.id) }, ::confirmDelete)
    private val adapters = listOf<RecyclerView.Adapter<*>>(deviceAdapter, largeAdapter, groupedAdapter)
    private var styleIndex = 0

    private var warrantyFilter: WarrantyRiskBucket? = null
    /** 房间或品类过滤：名称，以及取设备对应字段的函数。 */
    private var tagFilter: Pair<String, (Device) -> String>? = null

    private val deviceObserver: () -> Unit = { render() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_device_cabinet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvDevices = view.findViewById(R.id.rv_devices)
        tvEmpty = view.findViewById(R.id.tv_cabinet_empty)
        llFilter = view.findViewById(R.id.ll_filter_chips)
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapters[styleIndex]
        view.findViewById<TextView>(R.id.btn_add_device).setOnClickListener { openEditForm("") }
        view.findViewById<TextView>(R.id.btn_card_style).setOnClickListener {
            styleIndex = (styleIndex + 1) % adapters.size
            rvDevices.adapter = adapters[styleIndex]
        }
        view.findViewById<TextView>(R.id.btn_expiring).setOnClickListener {
            (activity as? MainActivity)?.navigateToExpiringSoon()
        }
        DeviceRepository.observe(deviceObserver)
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(deviceObserver)
    }

    /** 只显示该保修分段的设备；点击过滤标签取消。 */
    fun applyWarrantyFilter(bucket: WarrantyRiskBucket) {
        warrantyFilter = bucket
        tagFilter = null
        if (view != null) render()
    }

    /** 只显示 field 等于 name 的设备，替换保修过滤；点击过滤标签取消。 */
    fun applyTagFilter(name: String, field: (Device) -> String) {
        warrantyFilter = null
        tagFilter = name to field
        if (view != null) render()
    }

    private fun render() {
        val filter = warrantyFilter
        val tag = tagFilter
        val devices = DeviceRepository.getAll().filter { filter == null || WarrantyRiskStats.matches(it, filter) }
            .filter { tag == null || tag.second(it) == tag.first }
        deviceAdapter.submitList(devices)
        largeAdapter.submit(devices)
        groupedAdapter.submit(devices)
        tvEmpty.isVisible = devices.isEmpty()

        llFilter.removeAllViews()
        if (filter != null || tag != null) {
            val chip = layoutInflater.inflate(R.layout.widget_filter_chip, llFilter, false) as TextView
            val label = when (filter) {
                WarrantyRiskBucket.WITHIN_30 -> R.string.archive_risk_within_30_title
                WarrantyRiskBucket.WITHIN_90 -> R.string.archive_risk_within_90_title
                WarrantyRiskBucket.EXPIRED -> R.string.archive_risk_expired_title
                null -> null
            }
            chip.text = if (label != null) getString(R.string.cabinet_filter_chip_fmt, getString(label))
            else getString(R.string.cabinet_tag_chip_fmt, tag?.first)
            chip.setOnClickListener {
                warrantyFilter = null
                tagFilter = null
                render()
            }
            llFilter.addView(chip)
        }
    }

    private fun openDetail(device: Device) {
        // 与「即将过保」页相同：隐藏本页，详情叠加在容器上，返回键回到设备柜
        parentFragmentManager.beginTransaction()
            .hide(this)
            .add(R.id.fragment_container, DeviceDetailFragment.newInstance(device.id))
            .addToBackStack(null)
            .commit()
    }

    private fun confirmDelete(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ -> DeviceRepository.delete(device.id) }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    /** 已有 id 时编辑该设备，其他 id（包括 ""）打开空白表单新增设备。 */
    fun openEditForm(deviceId: String) {
        val context = requireContext()
        val existing = DeviceRepository.findById(deviceId)
        val form = layoutInflater.inflate(R.layout.dialog_device_form, null)
        val etName = form.findViewById<EditText>(R.id.et_name)
        val etBrand = form.findViewById<EditText>(R.id.et_brand)
        val etModel = form.findViewById<EditText>(R.id.et_model)
        val spRoom = form.findViewById<Spinner>(R.id.sp_room)
        val spCategory = form.findViewById<Spinner>(R.id.sp_category)
        val etPrice = form.findViewById<EditText>(R.id.et_price)
        val etPurchase = form.findViewById<EditText>(R.id.et_purchase_date)
        val etMonths = form.findViewById<EditText>(R.id.et_warranty_months)
        val etSerial = form.findViewById<EditText>(R.id.et_serial)
        val etNote = form.findViewById<EditText>(R.id.et_note)

        // 第 0 项「未选择」对应空字符串
        val rooms = listOf("") + TagRepository.getRooms()
        val categories = listOf("") + TagRepository.getCategories()
        bindPicker(spRoom, rooms, existing?.room.orEmpty())
        bindPicker(spCategory, categories, existing?.category.orEmpty())
        if (existing != null) {
            etName.setText(existing.name)
            etBrand.setText(existing.brand)
            etModel.setText(existing.model)
            if (existing.price > 0) etPrice.setText(existing.price.toString())
            etPurchase.setText(existing.purchaseDate)
            if (existing.warrantyMonths > 0) etMonths.setText(existing.warrantyMonths.toString())
            etSerial.setText(existing.serial)
            etNote.setText(existing.note)
        }

        AlertDialog.Builder(context)
            .setTitle(if (existing == null) R.string.device_form_title_add else R.string.device_form_title_edit)
            .setView(form)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val name = etName.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(context, R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val device = (existing ?: Device()).copy(
                    name = name,
                    brand = etBrand.text.toString().trim(),
                    model = etModel.text.toString().trim(),
                    room = rooms[spRoom.selectedItemPosition],
                    category = categories[spCategory.selectedItemPosition],
                    price = etPrice.text.toString().toDoubleOrNull() ?: 0.0,
                    purchaseDate = etPurchase.text.toString().trim(),
                    warrantyMonths = etMonths.text.toString().toIntOrNull() ?: 0,
                    serial = etSerial.text.toString().trim(),
                    note = etNote.text.toString().trim()
                )
                if (existing == null) DeviceRepository.add(device) else DeviceRepository.update(device)
                Toast.makeText(context, R.string.device_toast_saved, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun bindPicker(spinner: Spinner, items: List<String>, selected: String) {
        val labels = items.map { it.ifEmpty { getString(R.string.device_form_none) } }
        spinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, labels)
        spinner.setSelection(items.indexOf(selected).coerceAtLeast(0))
    }
}
