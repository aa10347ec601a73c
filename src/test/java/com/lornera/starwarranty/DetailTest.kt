/*
 * Drives the device detail screen and the expiring-soon page under Robolectric. Each test seeds
 * the repositories first and then reaches the screen through the cabinet tab, as a user would. It
 * then checks both the rendered rows and the stored records, so the screens are shown to read from
 * and write back to the same repository objects. openDetail is the shared entry path, so data it
 * must find has to be added before it is called.
 */
package com.lornera.starwarranty

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.Repair
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.MemoRepository
import com.lornera.starwarranty.data.repo.PhotoRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.SparePartRepository
import com.lornera.starwarranty.ui.main.DeviceCabinetFragment
import com.lornera.starwarranty.ui.main.DeviceDetailFragment
import com.lornera.starwarranty.ui.main.ExpiringSoonFragment
import com.lornera.starwarranty.ui.main.WorkshopFragment
import com.lornera.starwarranty.ui.tools.PhotoEvidenceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DetailTest : AppTestBase() {

    /**
     * first throws NoSuchElementException if no cabinet row shows the name, so the device must be
     * in DeviceRepository before launch runs.
     */
    private fun openDetail(name: String): DeviceDetailFragment {
        launch()
        selectTab(R.id.tab_cabinet)
        val cabinet = shown<DeviceCabinetFragment>()
        click(rows(cabinet.find(R.id.rv_devices)).first { it.findViewById<TextView>(R.id.tv_device_name).text == name })
        return shown()
    }

    private fun visible(f: DeviceDetailFragment, id: Int) = f.find<View>(id).visibility == View.VISIBLE

    @Test
    fun detailShowsFieldsSectionsAndFollowsTheDevice() {
        // Going 2*365+30 = 760 days back puts the purchase past two years but still inside the
        // 36-month warranty, so the active status is expected.
        val bought = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -(2 * 365 + 30)) }.time
        val purchase = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(bought)
        DeviceRepository.add(Device(id = "d1", name = "扫地机", brand = "石头", model = "T7", room = "客厅",
            price = 1000.0, purchaseDate = purchase, warrantyMonths = 36, serial = "X9"))
        RepairRepository.add(Repair(deviceId = "d1", repairDate = "2025-01-02", faultDesc = "主刷不转"))
        var detail = openDetail("扫地机")
        assertEquals("扫地机", detail.text(R.id.tv_header_title))
        assertEquals("石头 · T7", detail.text(R.id.tv_brand_model))
        assertEquals(string(R.string.device_card_status_active), detail.text(R.id.tv_status))
        // The expected end date is computed by Device.warrantyEndDate from the same purchase date
        // and months, so the check holds on any day the test runs.
        assertEquals(Device(purchaseDate = purchase, warrantyMonths = 36).warrantyEndDate(), detail.text(R.id.tv_warranty))
        assertEquals("¥800.00", detail.text(R.id.tv_dep_value))
        assertEquals("X9", detail.text(R.id.tv_serial))
        // Only a repair was seeded, so the evidence, parts and memo sections all show their empty
        // labels.
        assertTrue(visible(detail, R.id.tv_evidence_empty) && visible(detail, R.id.tv_parts_empty) && visible(detail, R.id.tv_memos_empty))
        assertEquals(listOf("[2025-01-02] 主刷不转"), rowTexts(detail.find(R.id.rv_repairs)))

        detail.click(R.id.btn_back)
        shown<DeviceCabinetFragment>()
        detail = openDetail("扫地机")
        detail.click(R.id.btn_edit)
        assertEquals("扫地机", dialogView<EditText>(R.id.et_name).text.toString())
        pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        // The device is deleted in the repository with no UI action, yet after idle no detail
        // fragment remains, so the detail closes when its device goes away.
        DeviceRepository.delete("d1")
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is DeviceDetailFragment })
    }

    @Test
    fun backFromDetailShowsOnlyTheSelectedTab() {
        DeviceRepository.add(Device(id = "d1", name = "路由器"))
        val detail = openDetail("路由器")
        // After switching tab while the detail is open, back must land on the chosen tab; single
        // fails if any other fragment is still visible.
        selectTab(R.id.tab_workshop)
        detail.click(R.id.btn_back)
        assertTrue(activity.supportFragmentManager.fragments.single { it.isVisible } is WorkshopFragment)
        selectTab(R.id.tab_cabinet)
        assertTrue(activity.supportFragmentManager.fragments.single { it.isVisible } is DeviceCabinetFragment)
    }

    @Test
    fun partsAddShowAndDelete() {
        DeviceRepository.add(Device(id = "d1", name = "净水器"))
        val detail = openDetail("净水器")
        detail.click(R.id.btn_add_part)
        // Confirming with no name stores nothing, so a blank part name is rejected.
        pressDialog()
        assertTrue(SparePartRepository.getAll().isEmpty())
        detail.click(R.id.btn_add_part)
        inDialog<EditText>()[0].setText("滤芯")
        pressDialog()
        // The first part got ×1 with no quantity set, and this one sets 2 in the second field;
        // rows are newest first, which is why 压力桶 comes before 滤芯.
        detail.click(R.id.btn_add_part)
        inDialog<EditText>()[0].setText("压力桶")
        inDialog<EditText>()[1].setText("2")
        pressDialog()
        val list = detail.find<RecyclerView>(R.id.rv_parts)
        assertEquals(listOf("压力桶 ×2 待购买 删除", "滤芯 ×1 待购买 删除"), rowTexts(list))
        click(rows(list)[0].findViewById(R.id.btn_delete))
        assertEquals(listOf("滤芯"), SparePartRepository.getByDevice("d1").map { it.name })
    }

    @Test
    fun memosAddAndLongPressDelete() {
        DeviceRepository.add(Device(id = "d1", name = "热水器"))
        val detail = openDetail("热水器")
        detail.click(R.id.btn_add_memo)
        pressDialog()
        assertTrue(MemoRepository.getAll().isEmpty())
        detail.click(R.id.btn_add_memo)
        inDialog<EditText>().single().setText("每年除垢")
        pressDialog()
        val list = detail.find<RecyclerView>(R.id.rv_memos)
        assertEquals(listOf("每年除垢"), rowTexts(list))
        assertEquals("d1", MemoRepository.getAll().single().deviceId)
        // The long press deletes with no confirm dialog; idle flushes the update before the
        // repository and the empty label are checked.
        rows(list)[0].performLongClick()
        idle()
        assertTrue(MemoRepository.getAll().isEmpty())
        assertTrue(visible(detail, R.id.tv_memos_empty))
    }

    @Test
    fun evidenceTakenWithCameraShowsAsChip() {
        DeviceRepository.add(Device(id = "d1", name = "电视"))
        DeviceRepository.add(Device(id = "d2", name = "音响"))
        val detail = openDetail("电视")
        detail.click(R.id.btn_add_evidence)
        var tool = shown<PhotoEvidenceFragment>()
        val camera = shadowOf(activity)
        tool.click(R.id.btn_take_photo)
        // The shadow holds the started camera intent, and returning RESULT_CANCELED must store no
        // photo.
        camera.receiveResult(camera.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(PhotoRepository.getByDevice("d1").isEmpty())

        // With d1 added before d2, index 1 of the device spinner stores the photo for 电视 (d1), as
        // the lookup below shows; type index 2 is saved as "nameplate" and labelled 铭牌.
        tool.find<Spinner>(R.id.sp_device).setSelection(1)
        tool.find<Spinner>(R.id.sp_type).setSelection(2)
        tool.click(R.id.btn_take_photo)
        val picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The bitmap travels in the "data" extra, the thumbnail form of an image-capture result,
        // and the tool writes it to the file at the photo's path.
        camera.receiveResult(camera.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        idle()
        val photo = PhotoRepository.getByDevice("d1").single()
        assertEquals("nameplate", photo.type)
        assertTrue(File(photo.path).length() > 0)
        val chips = detail.find<RecyclerView>(R.id.rv_evidence)
        // After saving, control returns to the detail, which shows the new chip.
        assertTrue(detail.isVisible)
        assertEquals(listOf("铭牌"), rowTexts(chips))
        // Tapping a chip removes the photo with no dialog.
        click(rows(chips)[0])
        assertTrue(PhotoRepository.getByDevice("d1").isEmpty())
    }

    @Test
    fun expiringSoonListsNearestFirstAndOpensForm() {
        // Warranties ending in 5 and 20 days count as expiring soon, but 100 days does not and 台灯
        // has no purchase date, so the count and the chip row both hold 2, sorted 5 before 20.
        DeviceRepository.add(deviceEndingIn(20, "净水器"))
        DeviceRepository.add(deviceEndingIn(5, "热水器"))
        DeviceRepository.add(deviceEndingIn(100, "冰箱"))
        DeviceRepository.add(Device(name = "台灯"))
        launch()
        selectTab(R.id.tab_cabinet)
        shown<DeviceCabinetFragment>().click(R.id.btn_expiring)
        val page = shown<ExpiringSoonFragment>()
        assertEquals(string(R.string.expiring_section_count_fmt, 2), page.text(R.id.tv_expiring_count))
        assertEquals(2, page.find<LinearLayout>(R.id.ll_expiring_chips).childCount)
        val list = page.find<RecyclerView>(R.id.rv_expiring)
        assertEquals(listOf("热水器", "净水器"), rows(list).map { it.findViewById<TextView>(R.id.tv_cabinet_name).text })
        // Row 1 is 净水器, so its edit dialog opens with that name filled in.
        click(rows(list)[1].findViewById(R.id.btn_cabinet_edit))
        assertEquals("净水器", dialogView<EditText>(R.id.et_name).text.toString())
        pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE)

        // Back removes the expiring page from the fragment manager and shows the cabinet again.
        page.click(R.id.btn_back)
        assertTrue(activity.supportFragmentManager.fragments.none { it is ExpiringSoonFragment })
        shown<DeviceCabinetFragment>()
    }
}
