/*
 * Exercises the profile tab's settings screen: room and category chips, export and clipboard copy,
 * the clear-all confirmation and the about page, plus TagRepository's rules called directly.
 * Expected default tags come from the app's resource arrays, so the tests follow those arrays. The
 * last test writes raw keys through MMKVStore and reloads the repositories, to check that
 * categories under an older key are carried into the newer one.
 */
package com.lornera.starwarranty

import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.Repair
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.ui.about.AboutAppActivity
import com.lornera.starwarranty.ui.main.SettingsFragment
import com.lornera.starwarranty.util.MMKVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTestBase() {

    /**
     * These are getters, so the arrays are read from resources at each use.
     */
    private val defaultRooms get() = RuntimeEnvironment.getApplication().resources.getStringArray(R.array.default_rooms).toList()
    private val defaultCategories get() = RuntimeEnvironment.getApplication().resources.getStringArray(R.array.default_categories).toList()

    private fun openSettings(): SettingsFragment {
        launch()
        selectTab(R.id.tab_profile)
        return shown()
    }

    private fun chipNames(flex: FlexboxLayout) = (0 until flex.childCount).map { flex.getChildAt(it).findViewById<TextView>(R.id.tv_chip_name).text.toString() }

    @Test
    fun roomAndCategoryChips() {
        val settings = openSettings()
        val rooms = settings.find<FlexboxLayout>(R.id.flex_rooms)
        assertEquals(defaultRooms, chipNames(rooms))
        // Default chips show a faded close icon at alpha 0.3, and tapping it removes nothing.
        val defaultClose = rooms.getChildAt(0).findViewById<ImageView>(R.id.iv_chip_close)
        assertEquals(0.3f, defaultClose.alpha)
        click(defaultClose)
        assertEquals(defaultRooms, TagRepository.getRooms())

        val input = settings.find<EditText>(R.id.et_room_input)
        // Surrounding spaces are trimmed, so the chip reads 储物间. Blank input then gets the empty
        // toast and the same name the duplicate toast, leaving one extra chip.
        input.setText(" 储物间 ")
        settings.click(R.id.btn_room_add)
        assertEquals(string(R.string.settings_toast_room_added), toast())
        assertEquals(defaultRooms + "储物间", chipNames(rooms))
        input.setText("  ")
        settings.click(R.id.btn_room_add)
        assertEquals(string(R.string.settings_toast_empty_input), toast())
        input.setText("储物间")
        settings.click(R.id.btn_room_add)
        assertEquals(string(R.string.settings_toast_room_duplicate), toast())
        assertEquals(defaultRooms.size + 1, rooms.childCount)
        // The first custom chip sits right after the defaults, at index defaultRooms.size, and can
        // be removed.
        click(rooms.getChildAt(defaultRooms.size).findViewById(R.id.iv_chip_close))
        assertEquals(defaultRooms, chipNames(rooms))

        val catInput = settings.find<EditText>(R.id.et_category_input)
        catInput.setText("宠物用品")
        // The IME done action adds a category just as the add button adds a room.
        catInput.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(defaultCategories + "宠物用品", chipNames(settings.find(R.id.flex_categories)))
    }

    @Test
    fun exportAndCopyShowTheDevices() {
        DeviceRepository.add(Device(id = "d1", name = "投影仪", brand = "极米", room = "客厅", price = 3999.0, serial = "P1"))
        RepairRepository.add(Repair(deviceId = "d1", repairDate = "2025-06-01", faultDesc = "风扇异响"))
        val settings = openSettings()
        settings.click(R.id.btn_export)
        val text = settings.text(R.id.tv_export_preview)
        listOf("投影仪", "极米", "客厅", "¥3999", "P1", "[2025-06-01] 风扇异响").forEach { assertTrue(it, it in text) }
        // Export also puts the preview text on the clipboard.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Copy rebuilds the text from current data rather than reusing the preview, so after
        // clearAll it yields the no-devices text.
        DeviceRepository.clearAll()
        settings.click(R.id.btn_copy)
        assertEquals(string(R.string.settings_toast_copied), toast())
        assertEquals("暂无设备", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun clearAllAsksThenResets() {
        DeviceRepository.add(Device(name = "路由器"))
        RepairRepository.add(Repair(faultDesc = "断流"))
        TagRepository.addRoom("车库")
        val settings = openSettings()
        settings.click(R.id.btn_clear)
        // Cancelling keeps the data. Confirming empties devices and repairs and drops the custom
        // room 车库.
        pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, DeviceRepository.getAll().size)
        settings.click(R.id.btn_clear)
        pressDialog()
        assertTrue(DeviceRepository.getAll().isEmpty() && RepairRepository.getAll().isEmpty())
        assertEquals(defaultRooms, chipNames(settings.find(R.id.flex_rooms)))
    }

    @Test
    fun aboutCardOpensAboutPage() {
        val settings = openSettings()
        settings.click(R.id.card_about)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutAppActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutAppActivity::class.java, intent).setup().get()
        assertEquals(string(R.string.app_name), about.findViewById<TextView>(R.id.tv_about_app_name).text)
        assertEquals(string(R.string.settings_about_version_fmt, "1.0"), about.findViewById<TextView>(R.id.tv_about_version).text)
        assertFalse(about.isFinishing)
        about.findViewById<TextView>(R.id.btn_back).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun tagRules() {
        // 13 characters are rejected and 12 accepted, so room names are capped at 12 characters.
        assertFalse(TagRepository.addRoom("一二三四五六七八九十一二三"))
        assertTrue(TagRepository.addRoom("一二三四五六七八九十一二"))
        // Names are trimmed but inner spaces are kept, so "书房 2" then counts as a duplicate; blank
        // names fail.
        assertTrue(TagRepository.addRoom("  书房 2 "))
        assertFalse(TagRepository.addRoom("书房 2"))
        assertFalse(TagRepository.addRoom("   "))
        assertEquals(defaultRooms + listOf("一二三四五六七八九十一二", "书房 2"), TagRepository.getRooms())
        // Default entries can't be removed, which covers room 0 and the last default category.
        // Index defaultRooms.size is the first custom room, and 99 is out of range.
        assertFalse(TagRepository.removeRoom(0))
        assertFalse(TagRepository.removeCategory(defaultCategories.size - 1))
        assertTrue(TagRepository.removeRoom(defaultRooms.size))
        assertFalse(TagRepository.removeRoom(99))

        // With the newer key emptied and a JSON array under the older key, the reload takes the
        // older list. Its extra 阳台 is appended after the defaults and written back under the newer
        // key.
        MMKVStore.putString("tags_categories_xingxiang_v2", "")
        MMKVStore.putString("tags_categories_v1", "[\"大家电\",\"厨电\",\"清洁护理\",\"空气水暖\",\"影音数码\",\"阳台\"]")
        reloadRepositories()
        assertEquals(defaultCategories + "阳台", TagRepository.getCategories())
        assertTrue(MMKVStore.getString("tags_categories_xingxiang_v2", "").contains("阳台"))
        // 阳台 sits at index defaultCategories.size and, as a custom entry, can be removed.
        assertTrue(TagRepository.removeCategory(defaultCategories.size))
    }
}
