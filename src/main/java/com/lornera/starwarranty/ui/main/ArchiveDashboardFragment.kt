/*
 * Builds a dashboard of devices and memos: the total device count, the nearest warranty countdown,
 * counts for three warranty-risk buckets, a room grid, a category strip and up to three memos.
 * Data is read from DeviceRepository, TagRepository and MemoRepository. Rendering runs on every
 * resume and whenever the observers registered in onViewCreated are called; those observers are
 * removed in onDestroyView. Device changes re-render every section, while memo changes re-render
 * only the memo list. Taps on risk cards, rooms and categories hand a filter to MainActivity, and
 * memo taps open a dialog that writes straight to MemoRepository.
 */
package com.lornera.starwarranty.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.MemoNote
import com.lornera.starwarranty.data.model.WarrantyRiskBucket
import com.lornera.starwarranty.data.model.WarrantyRiskStats
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.MemoRepository
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.ui.chart.CountdownRingView
import com.lornera.starwarranty.util.TabDecorBinding

class ArchiveDashboardFragment : Fragment() {

    private lateinit var tvTotalCount: TextView
    private lateinit var cardRisk30: View
    private lateinit var cardRisk90: View
    private lateinit var cardRiskExpired: View
    private lateinit var rvRooms: RecyclerView
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMemos: RecyclerView
    private lateinit var tvMemosEmpty: TextView
    private lateinit var tvMemoAdd: TextView
    private lateinit var countdownRing: CountdownRingView
    private lateinit var tvNearestWarranty: TextView

    private lateinit var roomsAdapter: RoomsAdapter
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var memosAdapter: MemosAdapter

    /**
     * Kept in a field so unobserve receives the same lambda instance that observe got. It
     * re-renders every section, memos included.
     */
    private val deviceObserver: () -> Unit = { refreshAll() }
    /**
     * Memo-only callback; device sections are not touched when only memos change.
     */
    private val memoObserver: () -> Unit = { renderMemos() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_archive_dashboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_archive,
            R.id.tab_promo_archive,
            R.drawable.img_tab_promo_archive,
            R.string.tab_promo_archive_title,
            R.string.tab_promo_archive_subtitle
        )
        // Views and adapters must exist before the observers are registered, because both
        // callbacks read these lateinit fields and would throw if run earlier.
        bindViews(view)
        setupRecyclerViews()
        DeviceRepository.observe(deviceObserver)
        MemoRepository.observe(memoObserver)
    }

    /**
     * Stops the repositories from calling into this fragment once its view is gone; the lateinit
     * fields still point at the destroyed views until onViewCreated runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(deviceObserver)
        MemoRepository.unobserve(memoObserver)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds every section from the repositories each time the fragment returns to the
        // foreground, independent of the observer callbacks.
        refreshAll()
    }

    private fun bindViews(root: View) {
        tvTotalCount = root.findViewById(R.id.tv_total_count)
        cardRisk30 = root.findViewById(R.id.card_risk_30)
        cardRisk90 = root.findViewById(R.id.card_risk_90)
        cardRiskExpired = root.findViewById(R.id.card_risk_expired)
        // Runs as soon as the three cards are found, since it needs only those views; counts are
        // filled in later by renderRiskCounts.
        setupRiskCards()
        rvRooms = root.findViewById(R.id.rv_rooms)
        rvCategories = root.findViewById(R.id.rv_categories)
        rvMemos = root.findViewById(R.id.rv_memos)
        tvMemosEmpty = root.findViewById(R.id.tv_memos_empty)
        tvMemoAdd = root.findViewById(R.id.tv_memo_add)
        countdownRing = root.findViewById(R.id.countdown_ring)
        tvNearestWarranty = root.findViewById(R.id.tv_nearest_warranty)
        // Passing null opens the dialog in add mode.
        tvMemoAdd.setOnClickListener { showMemoDialog(null) }
    }

    private fun setupRecyclerViews() {
        // The trailing lambda picks the room field from its argument as the value the filter
        // compares against. If the host is not a MainActivity, the tap does nothing.
        roomsAdapter = RoomsAdapter { room ->
            (activity as? MainActivity)?.navigateToCabinetWithTagFilter(room) { it.room }
        }
        // Two-column grid; nested scrolling is turned off so the list does not take part in nested
        // scrolling with the enclosing layout.
        rvRooms.layoutManager = GridLayoutManager(requireContext(), 2)
        rvRooms.adapter = roomsAdapter
        rvRooms.isNestedScrollingEnabled = false

        categoriesAdapter = CategoriesAdapter { category ->
            (activity as? MainActivity)?.navigateToCabinetWithTagFilter(category) { it.category }
        }
        rvCategories.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvCategories.adapter = categoriesAdapter
        rvCategories.isNestedScrollingEnabled = false

        // Delete goes straight to the repository; the adapter's list is not edited locally.
        memosAdapter = MemosAdapter(
            onClick = { memo -> showMemoDialog(memo) },
            onDelete = { memo -> MemoRepository.delete(memo.id) }
        )
        rvMemos.layoutManager = LinearLayoutManager(requireContext())
        rvMemos.adapter = memosAdapter
        rvMemos.isNestedScrollingEnabled = false
    }

    /**
     * Reads the device list once and hands the same snapshot to every renderer so all sections
     * agree. The total counts every device, including those with a blank room or category.
     */
    private fun refreshAll() {
        val devices = DeviceRepository.getAll()
        tvTotalCount.text = devices.size.toString()
        renderNearestCountdown(devices)
        renderRiskCounts(devices)
        renderRooms(devices)
        renderCategories(devices)
        renderMemos()
    }

    private fun setupRiskCards() {
        bindRiskCard(
            card = cardRisk30,
            title = getString(R.string.archive_risk_within_30_title),
            subtitle = getString(R.string.archive_risk_within_30_sub)
        ) {
            (activity as? MainActivity)?.navigateToCabinetWithWarrantyFilter(WarrantyRiskBucket.WITHIN_30)
        }
        bindRiskCard(
            card = cardRisk90,
            title = getString(R.string.archive_risk_within_90_title),
            subtitle = getString(R.string.archive_risk_within_90_sub)
        ) {
            (activity as? MainActivity)?.navigateToCabinetWithWarrantyFilter(WarrantyRiskBucket.WITHIN_90)
        }
        bindRiskCard(
            card = cardRiskExpired,
            title = getString(R.string.archive_risk_expired_title),
            subtitle = getString(R.string.archive_risk_expired_sub)
        ) {
            (activity as? MainActivity)?.navigateToCabinetWithWarrantyFilter(WarrantyRiskBucket.EXPIRED)
        }
    }

    /**
     * Each card is expected to contain tv_risk_title, tv_risk_sub and tv_risk_count; this fills
     * the first two once, while the count is rewritten on every refresh.
     */
    private fun bindRiskCard(
        card: View,
        title: String,
        subtitle: String,
        onClick: () -> Unit
    ) {
        card.findViewById<TextView>(R.id.tv_risk_title).text = title
        card.findViewById<TextView>(R.id.tv_risk_sub).text = subtitle
        card.setOnClickListener { onClick() }
    }

    /**
     * The three counts come from WarrantyRiskStats, each applied separately to the full device
     * list.
     */
    private fun renderRiskCounts(devices: List<Device>) {
        cardRisk30.findViewById<TextView>(R.id.tv_risk_count).text =
            WarrantyRiskStats.countWithin30(devices).toString()
        cardRisk90.findViewById<TextView>(R.id.tv_risk_count).text =
            WarrantyRiskStats.countWithin90(devices).toString()
        cardRiskExpired.findViewById<TextView>(R.id.tv_risk_count).text =
            WarrantyRiskStats.countExpired(devices).toString()
    }

    /**
     * Devices with a blank room are left out. Rooms are sorted by device count descending, then
     * name ascending: Kitchen 3, Bedroom 3, Office 1 gives Bedroom, Kitchen, Office.
     */
    private fun renderRooms(devices: List<Device>) {
        val rooms = devices.filter { it.room.isNotBlank() }
        if (rooms.isEmpty()) {
            // The adapter keeps its old rows while hidden; they are replaced only when at least
            // one room exists again.
            rvRooms.visibility = View.GONE
            return
        }
        val roomMap = rooms.groupBy { it.room }
        val roomItems = roomMap.map { (room, items) ->
            RoomItem(
                name = room,
                count = items.size,
                topCategory = items.mostCommonCategory()
            )
        }.sortedWith(compareByDescending<RoomItem> { it.count }.thenBy { it.name })
        rvRooms.visibility = View.VISIBLE
        roomsAdapter.submitList(roomItems)
    }

    /**
     * One card per category from TagRepository, including categories with zero devices. Devices
     * whose category is not in that list are not shown. Matching uses exact string equality, and
     * colours cycle, so the seventh category (index 6) gets colors[0] again.
     */
    private fun renderCategories(devices: List<Device>) {
        val colors = listOf(R.color.brand, R.color.warning, R.color.primary, R.color.success, R.color.error, R.color.secondary)
        val cats = TagRepository.getCategories()
        val items = cats.mapIndexed { index, name ->
            CategoryItem(name, devices.count { it.category == name }, colors[index % colors.size])
        }
        categoriesAdapter.submitList(items)
    }

    /**
     * Skips devices with a blank end date or a null day count, then takes the smallest count.
     * Negative counts are kept, so a device at -5 days wins over one at 12; on a tie, the first
     * device in list order wins.
     */
    private fun renderNearestCountdown(devices: List<Device>) {
        val nearest = devices
            .mapNotNull { device ->
                if (device.warrantyEndDate().isBlank()) return@mapNotNull null
                val days = device.daysUntilExpiry() ?: return@mapNotNull null
                device to days
            }
            .minByOrNull { it.second }
        // With no candidate, the ring gets null and a "--" placeholder.
        if (nearest == null) {
            tvNearestWarranty.text = getString(R.string.archive_countdown_none)
            countdownRing.bind(null, "--", getString(R.string.archive_countdown_days_label))
            return
        }
        val (device, days) = nearest
        // A blank device name falls back to the same "none" string.
        val name = device.name.ifBlank { getString(R.string.archive_countdown_none) }
        tvNearestWarranty.text = getString(R.string.archive_countdown_nearest_fmt, name)
        // The raw day count still goes to the ring, but the shown number is clamped: -5 days
        // displays "0" with the expired label instead of the days label.
        countdownRing.bind(
            days,
            if (days < 0) "0" else days.toString(),
            if (days < 0) getString(R.string.archive_countdown_expired)
            else getString(R.string.archive_countdown_days_label)
        )
    }

    /**
     * Shows at most the first three memos in repository order; with none, the list is hidden and
     * the empty-state text is shown.
     */
    private fun renderMemos() {
        val memos = MemoRepository.getAll().take(3)
        if (memos.isEmpty()) {
            rvMemos.visibility = View.GONE
            tvMemosEmpty.visibility = View.VISIBLE
        } else {
            rvMemos.visibility = View.VISIBLE
            tvMemosEmpty.visibility = View.GONE
            memosAdapter.submitList(memos)
        }
    }

    /**
     * A null argument means add and a non-null one means edit, which also decides the title. The
     * text is trimmed before it is checked and saved.
     */
    private fun showMemoDialog(existing: MemoNote?) {
        val context = requireContext()
        val editText = EditText(context).apply {
            hint = context.getString(R.string.memo_field_content)
            setText(existing?.content ?: "")
            minLines = 2
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(context)
            .setTitle(if (existing == null) R.string.memo_dialog_title_add else R.string.memo_dialog_title_edit)
            .setView(editText)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val content = editText.text.toString().trim()
                // Builder buttons dismiss the dialog on click, so after this toast the dialog
                // closes and the typed text is dropped.
                if (content.isBlank()) {
                    Toast.makeText(context, R.string.memo_toast_empty, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (existing != null) {
                    // copy keeps the memo's id and other fields, changing only the content.
                    MemoRepository.update(existing.copy(content = content))
                } else {
                    // Only content is set here; every other MemoNote field takes its default.
                    MemoRepository.add(MemoNote(content = content))
                }
                Toast.makeText(context, R.string.memo_toast_saved, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * topCategory is an empty string when no device in the room has a category; the room row then
     * hides that label.
     */
    private data class RoomItem(val name: String, val count: Int, val topCategory: String)
    private data class CategoryItem(val name: String, val count: Int, val colorRes: Int)

    /**
     * submitList swaps in the whole list and rebinds every row with notifyDataSetChanged, with no
     * diffing.
     */
    private class RoomsAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<RoomsAdapter.VH>() {
        private var items: List<RoomItem> = emptyList()

        fun submitList(list: List<RoomItem>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_room_summary, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: RoomItem) {
                itemView.findViewById<TextView>(R.id.tv_room_name).text = item.name
                itemView.findViewById<TextView>(R.id.tv_room_count).text =
                    itemView.context.getString(R.string.archive_devices_count_fmt, item.count)
                val tvTop = itemView.findViewById<TextView>(R.id.tv_room_top_category)
                if (item.topCategory.isNotBlank()) {
                    tvTop.text = item.topCategory
                    tvTop.visibility = View.VISIBLE
                } else {
                    tvTop.visibility = View.GONE
                }
                // The listener is set on each bind so a recycled holder reports the item it
                // currently shows.
                itemView.setOnClickListener { onClick(item.name) }
            }
        }
    }

    /**
     * Same full-replace pattern as RoomsAdapter; a tap reports the category name.
     */
    private class CategoriesAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<CategoriesAdapter.VH>() {
        private var items: List<CategoryItem> = emptyList()

        fun submitList(list: List<CategoryItem>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_category_card, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: CategoryItem) {
                itemView.findViewById<TextView>(R.id.tv_cat_name).text = item.name
                itemView.findViewById<TextView>(R.id.tv_cat_count).text =
                    itemView.context.getString(R.string.archive_devices_count_fmt, item.count)
                // The name text takes the palette colour assigned in renderCategories.
                itemView.findViewById<TextView>(R.id.tv_cat_name)
                    .setTextColor(itemView.context.getColor(item.colorRes))
                itemView.setOnClickListener { onClick(item.name) }
            }
        }
    }

    /**
     * Click and delete actions are supplied by the fragment, so this adapter never touches
     * MemoRepository itself.
     */
    private class MemosAdapter(
        private val onClick: (MemoNote) -> Unit,
        private val onDelete: (MemoNote) -> Unit
    ) : RecyclerView.Adapter<MemosAdapter.VH>() {
        private var items: List<MemoNote> = emptyList()

        fun submitList(list: List<MemoNote>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_memo, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: MemoNote) {
                itemView.findViewById<TextView>(R.id.tv_memo_content).text = item.content
                // 颜色标注
                val colors = listOf(R.color.sand_light, R.color.sand, R.color.brand_lighter, R.color.surface)
                // colorTag picks from four colours by remainder: 5 gives index 1 (sand). A
                // negative tag gives a negative remainder, for example -1 % 4 = -1, so the lookup
                // throws and the catch falls back to surface.
                val bgColor = try {
                    itemView.context.getColor(colors[item.colorTag % colors.size])
                } catch (_: Exception) {
                    itemView.context.getColor(R.color.surface)
                }
                // The safe call skips the background when the layout has no memo_card_bg view.
                itemView.findViewById<View>(R.id.memo_card_bg)?.setBackgroundColor(bgColor)
                itemView.setOnClickListener { onClick(item) }
                // A long press asks for confirmation before deleting; returning true consumes the
                // press so no click follows.
                itemView.setOnLongClickListener {
                    AlertDialog.Builder(itemView.context)
                        .setTitle(R.string.common_delete)
                        .setPositiveButton(R.string.common_delete) { _, _ -> onDelete(item) }
                        .setNegativeButton(R.string.common_cancel, null)
                        .show()
                    true
                }
            }
        }
    }

    /**
     * Blank categories are ignored and the rest are counted. Ties go to the alphabetically first
     * name: Audio, TV, TV, Audio, Phone gives Audio (2) over TV (2). Since the list is non-empty
     * at this point, an entry always exists, and orEmpty only satisfies the nullable chain.
     */
    private fun List<Device>.mostCommonCategory(): String {
        val categories = mapNotNull { it.category.takeIf { category -> category.isNotBlank() } }
        if (categories.isEmpty()) return ""
        return categories
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .firstOrNull()
            ?.key
            .orEmpty()
    }
}
