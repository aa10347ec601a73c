/*
 * Checks startup and tab switching, that repository data survives a reload from MMKVStore, and the
 * repositories' ordering, update and observer rules. It also checks recovery from malformed stored
 * JSON and Device's warranty-date, status and price-label values. Every case first gets
 * AppTestBase's reload, so repositories start from that run's fresh store.
 */
package com.lornera.starwarranty

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lornera.starwarranty.data.model.Device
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
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.ui.main.ArchiveDashboardFragment
import com.lornera.starwarranty.ui.main.DeviceCabinetFragment
import com.lornera.starwarranty.ui.main.SettingsFragment
import com.lornera.starwarranty.ui.main.WorkshopFragment
import com.lornera.starwarranty.util.MMKVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTestBase() {

    @Test
    fun startsOnArchiveAndEachTabShowsItsScreen() {
        launch()
        assertEquals(4, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.size())
        shown<ArchiveDashboardFragment>()
        // Right after launch only the starting tab's fragment exists.
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        selectTab(R.id.tab_cabinet)
        shown<DeviceCabinetFragment>()
        selectTab(R.id.tab_workshop)
        shown<WorkshopFragment>()
        selectTab(R.id.tab_profile)
        shown<SettingsFragment>()
        selectTab(R.id.tab_archive)
        shown<ArchiveDashboardFragment>()
        // Four fragments after visiting every tab, and a second visit to the archive adds no
        // duplicate, so tabs are kept and switched rather than rebuilt.
        assertEquals(4, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun tabSurvivesRecreation() {
        launch()
        selectTab(R.id.tab_workshop)
        // After recreation, shown() demands exactly one visible WorkshopFragment, so the restored
        // tab must not be duplicated.
        recreate()
        shown<WorkshopFragment>()
        selectTab(R.id.tab_archive)
        shown<ArchiveDashboardFragment>()
    }

    @Test
    fun dataSurvivesReloadFromStore() {
        // One record in each repository, all tied to device d1.
        DeviceRepository.add(Device(id = "d1", name = "冰箱"))
        MemoRepository.add(MemoNote(content = "换滤网"))
        PhotoRepository.add(PhotoAttachment(deviceId = "d1", type = "invoice"))
        RepairRepository.add(Repair(deviceId = "d1", faultDesc = "不制冷"))
        SparePartRepository.add(SparePart(deviceId = "d1", name = "门封条"))
        TagRepository.addRoom("储物间")
        // Empties the in-memory lists and loads from the store again, so the checks below pass
        // only if every add was persisted.
        reloadRepositories()
        assertEquals("冰箱", DeviceRepository.findById("d1")?.name)
        assertEquals("换滤网", MemoRepository.getAll().single().content)
        assertEquals("invoice", PhotoRepository.getByDevice("d1").single().type)
        assertEquals("不制冷", RepairRepository.getAll().single().faultDesc)
        assertEquals("门封条", SparePartRepository.getByDevice("d1").single().name)
        assertTrue("储物间" in TagRepository.getRooms())
    }

    @Test
    fun repositoryRules() {
        var notices = 0
        val observer: () -> Unit = { notices++ }
        DeviceRepository.observe(observer)
        DeviceRepository.add(Device(id = "a", name = "A"))
        DeviceRepository.add(Device(id = "b", name = "B"))
        // The newest device comes first.
        assertEquals(listOf("b", "a"), DeviceRepository.getAll().map { it.id })
        // Updating an unknown id neither inserts it nor notifies observers.
        DeviceRepository.update(Device(id = "zzz", name = "Z"))
        // Two notices from the two adds; the unknown-id update sent none.
        assertEquals(2, notices)
        assertNull(DeviceRepository.findById("zzz"))
        DeviceRepository.update(Device(id = "a", name = "A2"))
        assertEquals(listOf("B", "A2"), DeviceRepository.getAll().map { it.name })
        DeviceRepository.unobserve(observer)
        DeviceRepository.delete("a")
        // Three notices are the two adds plus the update of "a"; the delete after unobserve is not
        // counted.
        assertEquals(3, notices)

        // Writes broken JSON straight into the stored keys; the reload must end with empty lists
        // instead of throwing.
        MMKVStore.putString("devices_json_v1", "{not json")
        MMKVStore.putString("memos_json_v1", "[1, 2")
        reloadRepositories()
        assertTrue(DeviceRepository.getAll().isEmpty())
        assertTrue(MemoRepository.getAll().isEmpty())
    }

    @Test
    fun deviceDateRules() {
        assertEquals("2025-03-15", Device(purchaseDate = "2024-03-15", warrantyMonths = 12).warrantyEndDate())
        // The month end is clamped: January 31 plus one month in leap year 2024 gives February 29.
        assertEquals("2024-02-29", Device(purchaseDate = "2024-01-31", warrantyMonths = 1).warrantyEndDate())
        assertEquals("", Device(purchaseDate = "", warrantyMonths = 12).warrantyEndDate())
        // Only the yyyy-MM-dd form is parsed; slashes give no end date.
        assertEquals("", Device(purchaseDate = "2024/03/15", warrantyMonths = 12).warrantyEndDate())
        assertEquals("", Device(purchaseDate = "2024-03-15", warrantyMonths = 0).warrantyEndDate())
        assertNull(Device(purchaseDate = "坏日期", warrantyMonths = 12).daysUntilExpiry())

        assertEquals(WarrantyStatus.UNKNOWN, Device().warrantyStatus())
        // Edges: negative days mean expired, 0 through 30 mean expiring soon, and 31 means active.
        val statusByDays = mapOf(
            -1L to WarrantyStatus.EXPIRED, 0L to WarrantyStatus.EXPIRING_SOON,
            30L to WarrantyStatus.EXPIRING_SOON, 31L to WarrantyStatus.ACTIVE
        )
        statusByDays.forEach { (days, status) ->
            val device = deviceEndingIn(days)
            // deviceEndingIn puts the purchase 12 months before the day `days` from today, so the
            // derived day count must match exactly.
            assertEquals(days, device.daysUntilExpiry())
            assertEquals(status, device.warrantyStatus())
        }

        assertEquals("", Device(price = 0.0).priceTagText())
        // Whole prices drop the decimal part (2999.0 gives "¥2999"), fractional ones keep it, and
        // zero gives an empty label.
        assertEquals("¥2999", Device(price = 2999.0).priceTagText())
        assertEquals("¥19.9", Device(price = 19.9).priceTagText())
    }
}
