/*
 * Exercises the archive dashboard: the total count, the nearest-warranty countdown, the
 * risk-bucket cards and the room and category summaries. It also covers the cards that open a
 * filtered cabinet, the memo list's add, edit and delete flow, and the bucket edges of
 * WarrantyRiskStats. addHousehold seeds four devices expiring in 60, -5 and 10 days plus one
 * undated device; most counts are traced against these.
 */
package com.lornera.starwarranty

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.MemoNote
import com.lornera.starwarranty.data.model.WarrantyRiskBucket
import com.lornera.starwarranty.data.model.WarrantyRiskStats
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.MemoRepository
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.ui.chart.CountdownRingView
import com.lornera.starwarranty.ui.main.ArchiveDashboardFragment
import com.lornera.starwarranty.ui.main.DeviceCabinetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArchiveTest : AppTestBase() {

    private fun addHousehold() {
        DeviceRepository.add(deviceEndingIn(60, "空调", "客厅", "大家电"))
        DeviceRepository.add(deviceEndingIn(-5, "电饭煲", "厨房", "厨房电器"))
        DeviceRepository.add(deviceEndingIn(10, "电视", "客厅", "数码影音"))
        DeviceRepository.add(Device(name = "沙发灯", room = "客厅", category = "数码影音"))
    }

    @Test
    fun dashboardShowsCountsNearestWarrantyRoomsAndCategories() {
        launch()
        val archive = shown<ArchiveDashboardFragment>()
        // Empty state before any device exists.
        assertEquals("0", archive.text(R.id.tv_total_count))
        assertEquals(string(R.string.archive_countdown_none), archive.text(R.id.tv_nearest_warranty))
        assertEquals("--", archive.find<CountdownRingView>(R.id.countdown_ring).value)

        // Added after launch, so the visible dashboard must follow repository changes without a
        // relaunch.
        addHousehold()
        assertEquals("4", archive.text(R.id.tv_total_count))
        // The expired rice cooker (-5 days) ranks as nearest ahead of 10 and 60, and the ring
        // shows "0" with the expired label rather than a negative number.
        assertEquals(string(R.string.archive_countdown_nearest_fmt, "电饭煲"), archive.text(R.id.tv_nearest_warranty))
        val ring = archive.find<CountdownRingView>(R.id.countdown_ring)
        assertEquals("0", ring.value)
        assertEquals(string(R.string.archive_countdown_expired), ring.label)
        val counts = listOf(R.id.card_risk_30, R.id.card_risk_90, R.id.card_risk_expired)
            .map { archive.find<View>(it).findViewById<android.widget.TextView>(R.id.tv_risk_count).text.toString() }
        // Within 30: the TV at 10 days. Within 90: the TV and the air conditioner at 60 days, so
        // the buckets overlap. Expired: the rice cooker. The undated lamp counts nowhere.
        assertEquals(listOf("1", "2", "1"), counts)
        // The living room has 3 devices, and its top category 数码影音 holds two of them against one
        // 大家电; the kitchen has 1. Only rooms with devices are listed.
        assertEquals(listOf("客厅 3 台 数码影音", "厨房 1 台 厨房电器"), rowTexts(archive.find(R.id.rv_rooms)))
        val categories = rowTexts(archive.find(R.id.rv_categories))
        // Every known category gets a row, even those with no devices.
        assertEquals(TagRepository.getCategories().size, categories.size)
        assertTrue("数码影音 2 台" in categories)
    }

    @Test
    fun riskCardOpensCabinetFilteredByItsBucket() {
        addHousehold()
        launch()
        click(shown<ArchiveDashboardFragment>().find(R.id.card_risk_90))
        val cabinet = shown<DeviceCabinetFragment>()
        assertEquals(1, cabinet.find<LinearLayout>(R.id.ll_filter_chips).childCount)
        val names = rows(cabinet.find(R.id.rv_devices)).map { it.findViewById<android.widget.TextView>(R.id.tv_device_name).text }
        // The two devices in the 90-day bucket, expected in this order: 10 days first, then 60.
        assertEquals(listOf("电视", "空调"), names)
    }

    @Test
    fun roomAndCategoryCardsOpenCabinetFilteredByThem() {
        addHousehold()
        launch()
        click(rows(shown<ArchiveDashboardFragment>().find(R.id.rv_rooms))[0])
        val cabinet = shown<DeviceCabinetFragment>()
        // Sorted, so the comparison ignores list order.
        val names = { rows(cabinet.find(R.id.rv_devices)).map { it.findViewById<android.widget.TextView>(R.id.tv_device_name).text.toString() }.sorted() }
        assertEquals(listOf("沙发灯", "电视", "空调").sorted(), names())
        selectTab(R.id.tab_archive)
        // Only the air conditioner remains, which relies on 大家电 being the first category row.
        click(rows(shown<ArchiveDashboardFragment>().find(R.id.rv_categories))[0])
        assertEquals(listOf("空调"), names())
        // Clicking the chip clears the filter, and all four devices return.
        click(cabinet.find<LinearLayout>(R.id.ll_filter_chips).getChildAt(0))
        assertEquals(4, names().size)
    }

    @Test
    fun memosAddEditDelete() {
        launch()
        val archive = shown<ArchiveDashboardFragment>()
        val list = archive.find<RecyclerView>(R.id.rv_memos)
        archive.click(R.id.tv_memo_add)
        // A memo of only whitespace is refused with a toast.
        inDialog<EditText>().single().setText("   ")
        pressDialog()
        assertEquals(string(R.string.memo_toast_empty), toast())
        assertTrue(MemoRepository.getAll().isEmpty())
        assertEquals(View.VISIBLE, archive.find<View>(R.id.tv_memos_empty).visibility)

        for (text in listOf("一", "二", "三", "四")) {
            archive.click(R.id.tv_memo_add)
            inDialog<EditText>().single().setText(text)
            pressDialog()
        }
        assertEquals(View.GONE, archive.find<View>(R.id.tv_memos_empty).visibility)
        // Only the three newest of the four memos are listed, newest first.
        assertEquals(listOf("四", "三", "二"), rowTexts(list))

        click(rows(list)[0])
        inDialog<EditText>().single().setText("四改")
        pressDialog()
        assertEquals("四改", rowTexts(list)[0])

        // Four rounds because each confirmed delete lets the next older memo move into the list.
        repeat(4) {
            rows(list)[0].performLongClick()
            pressDialog()
        }
        assertTrue(MemoRepository.getAll().isEmpty())
        assertEquals(View.VISIBLE, archive.find<View>(R.id.tv_memos_empty).visibility)
        // The list itself is hidden once it is empty.
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun riskBucketEdges() {
        // 0 and 30 fall in both windows, 31 through 90 only in the 90-day one, 91 in none, and -1
        // only in expired.
        val expected = mapOf(
            0L to setOf(WarrantyRiskBucket.WITHIN_30, WarrantyRiskBucket.WITHIN_90),
            30L to setOf(WarrantyRiskBucket.WITHIN_30, WarrantyRiskBucket.WITHIN_90),
            31L to setOf(WarrantyRiskBucket.WITHIN_90),
            90L to setOf(WarrantyRiskBucket.WITHIN_90),
            91L to emptySet(),
            -1L to setOf(WarrantyRiskBucket.EXPIRED)
        )
        expected.forEach { (days, buckets) ->
            val device = deviceEndingIn(days)
            assertEquals("day $days", buckets, WarrantyRiskBucket.values().filter { WarrantyRiskStats.matches(device, it) }.toSet())
        }
        val undated = Device(name = "无日期")
        assertTrue(WarrantyRiskBucket.values().none { WarrantyRiskStats.matches(undated, it) })
        val devices = expected.keys.map { deviceEndingIn(it) } + undated
        // Within 30: 0 and 30 give 2. Within 90: 0, 30, 31 and 90 give 4. Expired: -1 gives 1. The
        // 91-day and undated devices count nowhere.
        assertEquals(listOf(2, 4, 1), listOf(
            WarrantyRiskStats.countWithin30(devices), WarrantyRiskStats.countWithin90(devices), WarrantyRiskStats.countExpired(devices)
        ))
    }
}
