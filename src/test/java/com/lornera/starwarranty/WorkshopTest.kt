/*
 * Covers the workshop tab: adding and deleting repairs, marking spare parts bought and opening the
 * photo tool. Each is checked against the repositories and against the device detail reached from
 * the cabinet tab. openDetailFromCabinet only switches tabs, so it relies on the activity that
 * openWorkshop launched.
 */
package com.lornera.starwarranty

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.SparePart
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.SparePartRepository
import com.lornera.starwarranty.ui.main.DeviceCabinetFragment
import com.lornera.starwarranty.ui.main.DeviceDetailFragment
import com.lornera.starwarranty.ui.main.WorkshopFragment
import com.lornera.starwarranty.ui.tools.PhotoEvidenceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorkshopTest : AppTestBase() {

    private fun openWorkshop(): WorkshopFragment {
        launch()
        selectTab(R.id.tab_workshop)
        return shown()
    }

    /**
     * Picks the device in the dialog's only spinner, puts the fault in the second text field, then
     * confirms.
     */
    private fun WorkshopFragment.addRepair(deviceIndex: Int, fault: String) {
        click(R.id.btn_add_repair)
        inDialog<Spinner>().single().setSelection(deviceIndex)
        inDialog<EditText>()[1].setText(fault)
        pressDialog()
    }

    private fun openDetailFromCabinet(name: String): DeviceDetailFragment {
        selectTab(R.id.tab_cabinet)
        val cabinet = shown<DeviceCabinetFragment>()
        click(rows(cabinet.find(R.id.rv_devices)).first { it.findViewById<TextView>(R.id.tv_device_name).text == name })
        return shown()
    }

    @Test
    fun addRepairsForDevicesShownHereAndOnDetail() {
        var workshop = openWorkshop()
        workshop.click(R.id.btn_add_repair)
        // With no devices yet, the add button only shows a toast.
        assertEquals(string(R.string.toast_add_device_first), toast())

        DeviceRepository.add(Device(id = "d1", name = "洗碗机"))
        DeviceRepository.add(Device(id = "d2", name = "油烟机"))
        // A blank fault is refused with a toast and nothing is stored.
        workshop.addRepair(0, " ")
        assertEquals(string(R.string.repair_toast_fault_required), toast())
        assertTrue(RepairRepository.getAll().isEmpty())
        // Index 1 picks 洗碗机 (d1) and index 0 picks 油烟机 (d2), so the later-added device comes first
        // in the spinner. The date is left alone and expected to be today.
        workshop.addRepair(1, "不排水")
        workshop.addRepair(0, "吸力变小")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Workshop rows are newest first and carry the device name. The detail lists only its own
        // repairs, without the name.
        assertEquals(listOf("[$today] 油烟机 · 吸力变小", "[$today] 洗碗机 · 不排水"), rowTexts(workshop.find(R.id.rv_repairs)))
        assertEquals(listOf("[$today] 不排水"), rowTexts(openDetailFromCabinet("洗碗机").find(R.id.rv_repairs)))
    }

    @Test
    fun longPressDeletesRepairAfterAsking() {
        DeviceRepository.add(Device(id = "d1", name = "洗碗机"))
        val workshop = openWorkshop()
        workshop.addRepair(0, "漏水")
        val list = workshop.find<RecyclerView>(R.id.rv_repairs)
        // A repair long press asks first: cancel keeps it, while confirm deletes it and brings
        // back the empty label.
        rows(list)[0].performLongClick()
        pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, RepairRepository.getAll().size)
        rows(list)[0].performLongClick()
        pressDialog()
        assertTrue(RepairRepository.getAll().isEmpty())
        assertEquals(View.VISIBLE, workshop.find<View>(R.id.tv_repairs_empty).visibility)
    }

    @Test
    fun tappingPartMarksItBoughtOnDetailToo() {
        DeviceRepository.add(Device(id = "d1", name = "空气净化器"))
        SparePartRepository.add(SparePart(deviceId = "d1", name = "HEPA 滤网", quantity = 2))
        val workshop = openWorkshop()
        val list = workshop.find<RecyclerView>(R.id.rv_parts)
        assertEquals(listOf("HEPA 滤网 空气净化器 ×2 待购买"), rowTexts(list))
        // Tapping a part row marks it bought, and the detail's part row for that device shows the
        // purchased status too.
        click(rows(list)[0])
        assertTrue(SparePartRepository.getAll().single().purchased)
        assertEquals(listOf("HEPA 滤网 空气净化器 ×2 已购买"), rowTexts(list))
        val detail = openDetailFromCabinet("空气净化器")
        assertEquals(string(R.string.part_status_purchased), rows(detail.find(R.id.rv_parts))[0].findViewById<TextView>(R.id.tv_status).text)
    }

    @Test
    fun opensPhotoTool() {
        val workshop = openWorkshop()
        workshop.click(R.id.btn_photo_tool)
        val tool = shown<PhotoEvidenceFragment>()
        // The tool replaces the workshop on screen. With no devices, taking a photo only toasts,
        // and back shows the workshop again.
        assertFalse(workshop.isVisible)
        tool.click(R.id.btn_take_photo)
        assertEquals(string(R.string.toast_add_device_first), toast())
        tool.click(R.id.btn_back)
        assertTrue(workshop.isVisible)
    }
}
