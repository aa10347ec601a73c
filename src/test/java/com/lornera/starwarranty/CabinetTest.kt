/*
 * Drives the cabinet tab through its views: adding devices through the form dialog, cycling card
 * styles, editing, and deleting after confirmation. It also covers opening the detail page and
 * going back, the warranty filter chip set from the archive, and the header link to the
 * expiring-soon page. openCabinet launches the app and switches tabs; rowNamed lays out the list
 * and returns the first row whose name matches.
 */
package com.lornera.starwarranty

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.ui.main.ArchiveDashboardFragment
import com.lornera.starwarranty.ui.main.DeviceCabinetFragment
import com.lornera.starwarranty.ui.main.DeviceDetailFragment
import com.lornera.starwarranty.ui.main.ExpiringSoonFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CabinetTest : AppTestBase() {

    private fun openCabinet(): DeviceCabinetFragment {
        launch()
        selectTab(R.id.tab_cabinet)
        return shown()
    }

    /**
     * Rows without a name view give null and never match.
     */
    private fun DeviceCabinetFragment.rowNamed(name: String): View =
        rows(find(R.id.rv_devices)).first { it.findViewById<TextView>(R.id.tv_device_name)?.text == name }

    @Test
    fun addDevicesThroughFormRefusingBlankName() {
        val cabinet = openCabinet()
        assertEquals(View.VISIBLE, cabinet.find<View>(R.id.tv_cabinet_empty).visibility)
        // The first attempt has only a brand, so saving is refused.
        cabinet.click(R.id.btn_add_device)
        dialogView<EditText>(R.id.et_brand).setText("海尔")
        pressDialog()
        assertEquals(string(R.string.device_toast_name_required), toast())
        assertTrue(DeviceRepository.getAll().isEmpty())

        cabinet.click(R.id.btn_add_device)
        dialogView<EditText>(R.id.et_name).setText("冰箱")
        dialogView<EditText>(R.id.et_brand).setText("海尔")
        // Positions 4 and 1 must map to 厨房 and 大家电, as asserted below, which relies on the default
        // tag order.
        dialogView<Spinner>(R.id.sp_room).setSelection(4)
        dialogView<Spinner>(R.id.sp_category).setSelection(1)
        dialogView<EditText>(R.id.et_price).setText("2999")
        dialogView<EditText>(R.id.et_purchase_date).setText("2024-05-01")
        dialogView<EditText>(R.id.et_warranty_months).setText("36")
        dialogView<EditText>(R.id.et_serial).setText("SN1")
        pressDialog()
        val saved = DeviceRepository.getAll().single()
        // saved.id is reused because the id is assigned when the device is created; the model and
        // note stay empty.
        assertEquals(
            Device(saved.id, "冰箱", "海尔", "", "厨房", "大家电", 2999.0, "2024-05-01", 36, "SN1", ""),
            saved
        )
        assertEquals(View.GONE, cabinet.find<View>(R.id.tv_cabinet_empty).visibility)
        // 2024-05-01 plus 36 months gives 2027-05-01.
        assertTrue("保修至 2027-05-01" in texts(cabinet.rowNamed("冰箱")))
    }

    @Test
    fun toggleShowsEachCardStyle() {
        DeviceRepository.add(Device(name = "台灯"))
        DeviceRepository.add(deviceEndingIn(20, "空调", room = "客厅"))
        val cabinet = openCabinet()
        val list = cabinet.find<RecyclerView>(R.id.rv_devices)
        assertTrue(rows(list).all { it.findViewById<View>(R.id.tv_info_purchase) != null })

        cabinet.click(R.id.btn_card_style)
        // The second style shows a large day count, and "--" for the undated lamp; 空调 leads
        // because it was added last.
        assertEquals(listOf("20", "--"), rows(list).map { it.findViewById<TextView>(R.id.tv_days_big).text })

        cabinet.click(R.id.btn_card_style)
        val grouped = rows(list)
        // The third style groups rows under room headers, which are bare TextViews; a blank room
        // shows as 未分房间.
        assertEquals(listOf("客厅", "空调", "未分房间", "台灯"), grouped.map {
            (it as? TextView ?: it.findViewById(R.id.tv_device_name)).text.toString()
        })
        assertTrue(grouped[1].findViewById<View>(R.id.view_warranty_stripe) != null)

        // A third click returns to the first style, so there are three styles in the cycle.
        cabinet.click(R.id.btn_card_style)
        assertTrue(rows(list).all { it.findViewById<View>(R.id.tv_info_purchase) != null })
    }

    @Test
    fun editFillsFormAndUpdatesDevice() {
        DeviceRepository.add(Device(id = "d1", name = "洗衣机", brand = "小天鹅", warrantyMonths = 12))
        val cabinet = openCabinet()
        click(cabinet.rowNamed("洗衣机").findViewById(R.id.tv_action_edit))
        assertEquals("小天鹅", dialogView<EditText>(R.id.et_brand).text.toString())
        dialogView<EditText>(R.id.et_name).setText("滚筒洗衣机")
        pressDialog()
        assertEquals(listOf("滚筒洗衣机"), DeviceRepository.getAll().map { it.name })
        // Still one device with warrantyMonths 12, so the edit updated the record in place and
        // kept its other fields.
        assertEquals(12, DeviceRepository.findById("d1")?.warrantyMonths)
    }

    @Test
    fun deleteAsksFirst() {
        DeviceRepository.add(Device(name = "微波炉"))
        val cabinet = openCabinet()
        click(cabinet.rowNamed("微波炉").findViewById(R.id.tv_action_delete))
        // The negative button keeps the device.
        pressDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, DeviceRepository.getAll().size)
        click(cabinet.rowNamed("微波炉").findViewById(R.id.tv_action_delete))
        pressDialog()
        assertTrue(DeviceRepository.getAll().isEmpty())
        assertEquals(View.VISIBLE, cabinet.find<View>(R.id.tv_cabinet_empty).visibility)
    }

    @Test
    fun cardOpensDetailAndBackReturns() {
        DeviceRepository.add(Device(name = "烤箱"))
        val cabinet = openCabinet()
        click(cabinet.rowNamed("烤箱"))
        assertEquals("烤箱", shown<DeviceDetailFragment>().text(R.id.tv_name))
        assertFalse(cabinet.isVisible)
        // Back pops the detail page, the cabinet shows again and the detail fragment is removed.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(cabinet.isVisible)
        assertTrue(activity.supportFragmentManager.fragments.none { it is DeviceDetailFragment })
    }

    @Test
    fun warrantyFilterFromArchiveAndClearingIt() {
        // One device expired 3 days ago and one active for another 200 days.
        DeviceRepository.add(deviceEndingIn(-3, "旧电视"))
        DeviceRepository.add(deviceEndingIn(200, "新电视"))
        val cabinet = openCabinet()
        // The cabinet was opened first, so the risk card must reuse that same instance, which is
        // checked with isVisible.
        selectTab(R.id.tab_archive)
        click(shown<ArchiveDashboardFragment>().find(R.id.card_risk_expired))
        assertTrue(cabinet.isVisible)
        val chips = cabinet.find<LinearLayout>(R.id.ll_filter_chips)
        assertEquals(string(R.string.cabinet_filter_chip_fmt, string(R.string.archive_risk_expired_title)),
            (chips.getChildAt(0) as TextView).text)
        assertEquals(listOf("旧电视"), rows(cabinet.find(R.id.rv_devices)).map { it.findViewById<TextView>(R.id.tv_device_name).text })
        // Clicking the chip removes it and shows both devices again.
        click(chips.getChildAt(0))
        assertEquals(0, chips.childCount)
        assertEquals(2, rows(cabinet.find(R.id.rv_devices)).size)
    }

    @Test
    fun headerOpensExpiringSoonPage() {
        val cabinet = openCabinet()
        cabinet.click(R.id.btn_expiring)
        shown<ExpiringSoonFragment>()
        assertFalse(cabinet.isVisible)
    }
}
