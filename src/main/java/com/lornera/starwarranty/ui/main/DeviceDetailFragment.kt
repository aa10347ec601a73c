/*
 * Shows one device's details, looked up by the id passed in its arguments, together with four
 * lists for that device: photo evidence, spare parts, memos and repairs. onViewCreated reads the
 * id, binds views, wires buttons, subscribes one stored lambda to each of five repositories and
 * then calls refresh; each later repository callback re-runs only the matching list refresh, while
 * a device change re-runs everything. refresh closes the page when the device is gone, fills the
 * text fields, computes a depreciated value and rebuilds all four lists. onDestroyView removes
 * exactly the lambdas that were registered.
 */
package com.lornera.starwarranty.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.MemoNote
import com.lornera.starwarranty.data.model.PhotoAttachment
import com.lornera.starwarranty.data.model.Repair
import com.lornera.starwarranty.data.model.SparePart
import com.lornera.starwarranty.data.model.WarrantyStatus
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.MemoRepository
import com.lornera.starwarranty.data.repo.PhotoRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.SparePartRepository
import com.lornera.starwarranty.ui.tools.PhotoEvidenceFragment
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 设备详情页 —— 覆盖在主框架上的Fragment（有返回键）
 */
class DeviceDetailFragment : Fragment() {

    companion object {
        private const val ARG_DEVICE_ID = "device_id"

        /**
         * The id travels in the arguments Bundle rather than a constructor parameter, so it is
         * still there when the system recreates the fragment and onViewCreated reads it again.
         */
        fun newInstance(deviceId: String): DeviceDetailFragment {
            return DeviceDetailFragment().apply {
                arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceId) }
            }
        }
    }

    /**
     * Stays empty until onViewCreated runs, and stays empty if the argument is missing.
     */
    private var deviceId: String = ""
    /**
     * Every lateinit view is assigned in bindViews, and onViewCreated calls that before
     * registering observers or calling refresh, so no refresh can touch an unassigned field.
     */
    private lateinit var tvName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvBrandModel: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvPurchase: TextView
    private lateinit var tvWarranty: TextView
    private lateinit var tvSerial: TextView
    private lateinit var tvDepValue: TextView
    private lateinit var tvNote: TextView

    private lateinit var tvEvidenceEmpty: TextView
    private lateinit var rvEvidence: RecyclerView
    private lateinit var btnAddEvidence: View

    private lateinit var tvPartsEmpty: TextView
    private lateinit var rvParts: RecyclerView
    private lateinit var btnAddPart: View

    private lateinit var tvMemosEmpty: TextView
    private lateinit var rvMemos: RecyclerView
    private lateinit var btnAddMemo: View

    private lateinit var tvRepairsEmpty: TextView
    private lateinit var rvRepairs: RecyclerView

    // 保留监听器引用以便 onDestroyView 中精确反注册
    private val deviceObserver: () -> Unit = { refresh() }
    /**
     * Each observer is a distinct lambda instance; Kotlin lambdas do not override equals, so
     * unobserve only matches if it gets this same stored instance back.
     */
    private val memoObserver: () -> Unit = { refreshMemos() }
    private val photoObserver: () -> Unit = { refreshEvidence() }
    private val partObserver: () -> Unit = { refreshParts() }
    private val repairObserver: () -> Unit = { refreshRepairs() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_device_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deviceId = arguments?.getString(ARG_DEVICE_ID) ?: ""
        bindViews(view)
        setupActions(view)
        // Observers go in before the first refresh, so a change that arrives right after the first
        // draw still triggers a redraw.
        registerObservers()
        refresh()
    }

    /**
     * The page hides, rather than destroys, itself while the photo tool is on top, so its view and
     * these subscriptions stay alive until this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(deviceObserver)
        MemoRepository.unobserve(memoObserver)
        PhotoRepository.unobserve(photoObserver)
        SparePartRepository.unobserve(partObserver)
        RepairRepository.unobserve(repairObserver)
    }

    private fun bindViews(view: View) {
        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // Edit hands the id to the host activity; if the host is not MainActivity the safe cast
        // yields null and the tap does nothing.
        view.findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            (activity as? MainActivity)?.navigateToCabinetAndEdit(deviceId)
        }
        // 标题栏控件可能不存在，需判空
        view.findViewById<TextView>(R.id.tv_header_title)?.text = getString(R.string.device_detail_title)
        view.findViewById<TextView>(R.id.tv_header_subtitle)?.text = ""
        // These ids must exist in fragment_device_detail, because the fields are non-null and a
        // missing view fails here rather than on first use.
        tvName = view.findViewById(R.id.tv_name)
        tvStatus = view.findViewById(R.id.tv_status)
        tvBrandModel = view.findViewById(R.id.tv_brand_model)
        tvMeta = view.findViewById(R.id.tv_meta)
        tvPurchase = view.findViewById(R.id.tv_purchase)
        tvWarranty = view.findViewById(R.id.tv_warranty)
        tvSerial = view.findViewById(R.id.tv_serial)
        tvNote = view.findViewById(R.id.tv_note)
        tvDepValue = view.findViewById(R.id.tv_dep_value)
        tvEvidenceEmpty = view.findViewById(R.id.tv_evidence_empty)
        rvEvidence = view.findViewById(R.id.rv_evidence)
        btnAddEvidence = view.findViewById(R.id.btn_add_evidence)
        tvPartsEmpty = view.findViewById(R.id.tv_parts_empty)
        rvParts = view.findViewById(R.id.rv_parts)
        btnAddPart = view.findViewById(R.id.btn_add_part)
        tvMemosEmpty = view.findViewById(R.id.tv_memos_empty)
        rvMemos = view.findViewById(R.id.rv_memos)
        btnAddMemo = view.findViewById(R.id.btn_add_memo)
        tvRepairsEmpty = view.findViewById(R.id.tv_repairs_empty)
        rvRepairs = view.findViewById(R.id.rv_repairs)
    }

    private fun setupActions(view: View) {
        // hide plus add, rather than replace, keeps this view and its observers alive, and the
        // lists keep updating while the tool is shown. Popping the back-stack entry reverses the
        // transaction, removing the tool and showing this page again.
        btnAddEvidence.setOnClickListener {
            // 直接跳转到拍照工具界面，返回后回到当前详情页
            val photoFragment = PhotoEvidenceFragment()
            // 1) 隐藏当前详情页 2) 叠加照片Fragment 3) 返回时再显示详情页
            parentFragmentManager.beginTransaction()
                .hide(this@DeviceDetailFragment)
                .add(R.id.fragment_container, photoFragment, "tool_photo_for_device")
                .addToBackStack("tool_photo_for_device")
                .commit()
        }
        btnAddPart.setOnClickListener { addPart() }
        btnAddMemo.setOnClickListener { addMemo() }
    }

    /** 监听数据变化，保持备忘录/证据/配件/维修实时刷新 */
    private fun registerObservers() {
        // All five repositories are watched, including DeviceRepository, whose callback runs the
        // full refresh below.
        DeviceRepository.observe(deviceObserver)
        MemoRepository.observe(memoObserver)
        PhotoRepository.observe(photoObserver)
        SparePartRepository.observe(partObserver)
        RepairRepository.observe(repairObserver)
    }

    private fun refresh() {
        // A missing device pops this page and returns before any view is written, so none of the
        // fields below are touched for a deleted device.
        val device = DeviceRepository.findById(deviceId) ?: run {
            // 设备已删除，直接关闭本页
            parentFragmentManager.popBackStack()
            return
        }
        // 头部标题刷新
        view?.findViewById<TextView>(R.id.tv_header_title)?.text = device.name
        tvName.text = device.name

        // 状态文案与背景
        val (statusLabel, statusBg) = when (device.warrantyStatus()) {
            WarrantyStatus.ACTIVE -> getString(R.string.device_card_status_active) to R.drawable.bg_device_status
            WarrantyStatus.EXPIRING_SOON -> getString(R.string.device_card_status_expiring) to R.drawable.bg_device_status_warn
            WarrantyStatus.EXPIRED -> getString(R.string.device_card_status_expired) to R.drawable.bg_device_status_expired
            WarrantyStatus.UNKNOWN -> "未填保修期" to R.drawable.bg_device_status
        }
        tvStatus.text = statusLabel
        tvStatus.setBackgroundResource(statusBg)

        // Blank parts are dropped before joining: brand "X" with a blank model gives "X", and when
        // both are blank the row is hidden.
        val brandModel = listOf(device.brand, device.model).filter { it.isNotBlank() }.joinToString(" · ")
        tvBrandModel.text = brandModel.ifBlank { "—" }
        tvBrandModel.visibility = if (brandModel.isNotBlank()) View.VISIBLE else View.GONE
        // Unlike the brand row, this row stays visible and shows "—" when both room and category
        // are blank.
        tvMeta.text = listOf(device.room, device.category).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }
        tvPurchase.text = device.purchaseDate.ifBlank { "—" }
        tvWarranty.text = device.warrantyEndDate().ifBlank { "—" }
        tvSerial.text = device.serial.ifBlank { "—" }

        // 折旧估值：每满一年折旧 10%，最低为 0
        if (device.price >= 0 && device.purchaseDate.isNotBlank()) {
            // Whole elapsed years, counting 365-day years: a purchase 3.5 years ago gives 3. A
            // purchase date in the future gives a negative span, which coerceAtLeast turns into 0.
            val depYears = ((System.currentTimeMillis() - dateToMs(device.purchaseDate)) / (365L * 24 * 3600 * 1000)).toInt().coerceAtLeast(0)
            // The factor is clamped, not the result: a price of 1000 after 3 years gives 1000 ×
            // 0.7 = 700.00, and after 12 years the factor 1 − 1.2 clamps to 0, giving 0.00.
            val remaining = device.price * (1 - depYears / 10.0).coerceAtLeast(0.0)
            // The number is formatted with the default locale, so the decimal separator may be a
            // comma.
            tvDepValue.text = getString(R.string.detail_dep_value_fmt, "%.2f".format(Locale.getDefault(), remaining))
        } else {
            tvDepValue.text = "—"
        }

        tvNote.text = device.note.ifBlank { "" }
        tvNote.visibility = if (device.note.isBlank()) View.GONE else View.VISIBLE

        // The sub-lists are rebuilt on every device refresh as well as by their own observers.
        refreshEvidence()
        refreshParts()
        refreshMemos()
        refreshRepairs()
    }

    /**
     * Each call builds a new layout manager and adapter from a fresh list instead of notifying an
     * existing adapter. An empty list swaps the RecyclerView for the placeholder text.
     */
    private fun refreshEvidence() {
        val list = PhotoRepository.getByDevice(deviceId)
        if (list.isEmpty()) {
            tvEvidenceEmpty.visibility = View.VISIBLE
            rvEvidence.visibility = View.GONE
        } else {
            tvEvidenceEmpty.visibility = View.GONE
            rvEvidence.visibility = View.VISIBLE
            rvEvidence.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            // Tapping a chip deletes that photo straight away. The adapter never changes its own
            // list, so the chip only disappears when photoObserver fires and this method runs
            // again.
            rvEvidence.adapter = EvidenceAdapter(list) { PhotoRepository.delete(it.id) }
        }
    }

    private fun refreshParts() {
        val list = SparePartRepository.getByDevice(deviceId)
        if (list.isEmpty()) {
            tvPartsEmpty.visibility = View.VISIBLE
            rvParts.visibility = View.GONE
        } else {
            tvPartsEmpty.visibility = View.GONE
            rvParts.visibility = View.VISIBLE
            rvParts.layoutManager = LinearLayoutManager(requireContext())
            // The delete button removes the part through the repository; as with evidence, the row
            // only disappears when partObserver re-runs this method.
            rvParts.adapter = PartsAdapter(list) { SparePartRepository.delete(it.id) }
        }
    }

    private fun refreshMemos() {
        val list = MemoRepository.getByDevice(deviceId)
        if (list.isEmpty()) {
            tvMemosEmpty.visibility = View.VISIBLE
            rvMemos.visibility = View.GONE
        } else {
            tvMemosEmpty.visibility = View.GONE
            rvMemos.visibility = View.VISIBLE
            rvMemos.layoutManager = LinearLayoutManager(requireContext())
            // Memos are deleted by long press; a redraw depends on memoObserver, as with the other
            // lists.
            rvMemos.adapter = MemosAdapter(list) { MemoRepository.delete(it.id) }
        }
    }

    /** 维修记录——按当前设备过滤后列表展示 */
    private fun refreshRepairs() {
        // Repairs are filtered here from the full list by deviceId, and the adapter gets no delete
        // callback, so this list is read-only.
        val list = RepairRepository.getAll().filter { it.deviceId == deviceId }
        if (list.isEmpty()) {
            tvRepairsEmpty.visibility = View.VISIBLE
            rvRepairs.visibility = View.GONE
        } else {
            tvRepairsEmpty.visibility = View.GONE
            rvRepairs.visibility = View.VISIBLE
            rvRepairs.layoutManager = LinearLayoutManager(requireContext())
            rvRepairs.adapter = RepairsAdapter(list)
        }
    }

    private fun addPart() {
        val context = requireContext()
        val density = resources.displayMetrics.density
        // 16 dp converted to pixels: on a screen with density 2.0 this gives 32 px. The bottom
        // padding is 0 because the dialog's buttons follow.
        val pad = (16 * density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        val edtName = EditText(context).apply { hint = getString(R.string.part_field_name) }
        val edtQty = EditText(context).apply {
            hint = getString(R.string.part_field_qty)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        layout.addView(edtName)
        layout.addView(edtQty)
        AlertDialog.Builder(context)
            .setTitle(R.string.part_dialog_title_add)
            .setView(layout)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val name = edtName.text.toString().trim()
                // A blank name saves nothing; the dialog still closes, because the positive button
                // dismisses it either way.
                if (name.isBlank()) return@setPositiveButton
                // Empty or unparseable input falls back to 1; a value too large for Int, such as
                // 99999999999, also gives null from toIntOrNull and so becomes 1.
                val qty = edtQty.text.toString().toIntOrNull() ?: 1
                // Nothing here redraws the parts list; that is left to partObserver.
                SparePartRepository.add(SparePart(deviceId = deviceId, name = name, quantity = qty))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun addMemo() {
        val context = requireContext()
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        // The EditText is the dialog's entire content, so it carries the padding on all four sides
        // itself.
        val edt = EditText(context).apply {
            hint = getString(R.string.memo_field_content)
            minLines = 2
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.memo_dialog_title_add)
            .setView(edt)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val text = edt.text.toString().trim()
                if (text.isBlank()) return@setPositiveButton
                // Content is trimmed before saving, and whitespace-only input is discarded.
                MemoRepository.add(MemoNote(deviceId = deviceId, content = text))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun dateToMs(date: String): Long {
        return try {
            // Parses only the yyyy-MM-dd form. A null result or any parse exception returns 0
            // milliseconds.
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    // ── 内嵌适配器 ───────────────────────────────

    /** 证据照片类型横向列表，点击即删除 */
    private class EvidenceAdapter(
        private val items: List<PhotoAttachment>,
        private val onDelete: (PhotoAttachment) -> Unit
    ) : RecyclerView.Adapter<EvidenceAdapter.VH>() {

        /**
         * The holder stores nothing beyond itemView; onBindViewHolder casts that view back to
         * TextView.
         */
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val card = TextView(parent.context).apply {
                // The padding is given in raw pixels, not dp, so the chips look smaller on denser
                // screens.
                setPadding(20, 16, 20, 16)
                setBackgroundResource(R.drawable.bg_device_tag)
                textSize = 12f
            }
            return VH(card)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // Type strings other than the three listed all show the catch-all label.
            val label = when (item.type) {
                "invoice" -> "发票"
                "warranty" -> "保修单"
                "nameplate" -> "铭牌"
                else -> "其他"
            }
            (holder.itemView as TextView).text = label
            // The whole chip is the delete target; no confirmation step comes between the tap and
            // PhotoRepository.delete.
            holder.itemView.setOnClickListener { onDelete(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    private class PartsAdapter(
        private val items: List<SparePart>,
        private val onDelete: (SparePart) -> Unit
    ) : RecyclerView.Adapter<PartsAdapter.VH>() {

        /**
         * The holder caches no child views, so every bind looks up each child again with
         * findViewById.
         */
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_part, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
            // The quantity is shown with a multiplication sign, so a part saved with the fallback
            // quantity reads as ×1.
            holder.itemView.findViewById<TextView>(R.id.tv_sub).text = "×${item.quantity}"
            // The status text depends only on the purchased flag; this screen offers no way to
            // change that flag.
            holder.itemView.findViewById<TextView>(R.id.tv_status).text =
                if (item.purchased) holder.itemView.context.getString(R.string.part_status_purchased)
                else holder.itemView.context.getString(R.string.part_status_pending)
            holder.itemView.findViewById<TextView>(R.id.btn_delete).setOnClickListener {
                onDelete(item)
            }
        }

        override fun getItemCount(): Int = items.size
    }

    private class MemosAdapter(
        private val items: List<MemoNote>,
        private val onDelete: (MemoNote) -> Unit
    ) : RecyclerView.Adapter<MemosAdapter.VH>() {

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_memo, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.tv_memo_content).text = item.content
            // Returning true consumes the long press, so no ordinary click is also delivered.
            holder.itemView.setOnLongClickListener { onDelete(item); true }
        }

        override fun getItemCount(): Int = items.size
    }

    /** 最简维修列表——只展示日期 + 故障描述 */
    private class RepairsAdapter(private val items: List<Repair>) : RecyclerView.Adapter<RepairsAdapter.VH>() {

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            /**
             * Each row is a bare TextView built in code, not inflated from a layout, with
             * raw-pixel vertical padding and no click handling.
             */
            val card = TextView(parent.context).apply {
                setPadding(0, 12, 0, 12)
                textSize = 13f
                setTextColor(parent.context.getColor(R.color.text_primary))
            }
            return VH(card)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = "[${item.repairDate}] ${item.faultDesc}"
        }

        /**
         * The count comes from the list captured at construction; a later repository change
         * reaches the screen only through a new adapter from refreshRepairs.
         */
        override fun getItemCount(): Int = items.size
    }
}
