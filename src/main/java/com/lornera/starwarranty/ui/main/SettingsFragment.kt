/*
 * Settings screen that manages two editable tag lists (rooms and categories), exports all data as
 * text to the clipboard, clears stored data, and shows app version details. After the view is
 * inflated, onViewCreated binds views, wires listeners, draws both chip rows, and registers one
 * shared observer with three repositories. onDestroyView removes that observer again. Every chip
 * row is rebuilt from the repository's current list rather than updated in place, so any change to
 * a list means a full redraw.
 */
package com.lornera.starwarranty.ui.main

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.ui.about.AboutAppActivity
import com.lornera.starwarranty.util.TextExporter

/**
 * All lateinit view fields are set in bindViews and bindAbout from onViewCreated, so no method
 * that touches them may run before that.
 */
class SettingsFragment : Fragment() {

    private lateinit var flexRooms: FlexboxLayout
    private lateinit var flexCategories: FlexboxLayout

    private lateinit var etRoomInput: EditText
    private lateinit var etCategoryInput: EditText

    private lateinit var btnRoomAdd: TextView
    private lateinit var btnCategoryAdd: TextView

    private lateinit var btnExport: TextView
    private lateinit var btnCopy: TextView
    private lateinit var tvExportPreview: TextView

    private lateinit var tvAboutAppName: TextView
    private lateinit var tvAboutVersion: TextView
    private lateinit var btnClear: TextView

    /**
     * The same lambda instance is passed to observe and to unobserve on all three repositories, so
     * it must stay a single stored value; a new lambda each time could not be matched for removal.
     * When invoked, it redraws both chip rows.
     */
    private val tagObserver: () -> Unit = {
        renderRoomChips()
        renderCategoryChips()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * The order matters: views are bound before any listener or render touches them, and chips are
     * drawn once before observers are registered.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        bindAbout(view)
        setupAddButtons()
        setupDataButtons()
        renderRoomChips()
        renderCategoryChips()
        TagRepository.observe(tagObserver)
        DeviceRepository.observe(tagObserver)
        RepairRepository.observe(tagObserver)
    }

    /**
     * The chips are redrawn on every resume, so lists changed while the fragment was in the
     * background appear again. The isInitialized check skips this if the view fields were never
     * bound.
     */
    override fun onResume() {
        super.onResume()
        if (this::flexRooms.isInitialized) {
            renderRoomChips()
            renderCategoryChips()
        }
    }

    /**
     * Unregistering here, paired with the registration in onViewCreated, stops the repositories
     * from holding an observer that would render into views that have been destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        TagRepository.unobserve(tagObserver)
        DeviceRepository.unobserve(tagObserver)
        RepairRepository.unobserve(tagObserver)
    }

    private fun bindViews(v: View) {
        flexRooms = v.findViewById(R.id.flex_rooms)
        flexCategories = v.findViewById(R.id.flex_categories)
        etRoomInput = v.findViewById(R.id.et_room_input)
        etCategoryInput = v.findViewById(R.id.et_category_input)
        btnRoomAdd = v.findViewById(R.id.btn_room_add)
        btnCategoryAdd = v.findViewById(R.id.btn_category_add)
        btnExport = v.findViewById(R.id.btn_export)
        btnCopy = v.findViewById(R.id.btn_copy)
        btnClear = v.findViewById(R.id.btn_clear)
        tvExportPreview = v.findViewById(R.id.tv_export_preview)
    }

    private fun bindAbout(v: View) {
        tvAboutAppName = v.findViewById(R.id.tv_about_app_name)
        tvAboutVersion = v.findViewById(R.id.tv_about_version)
        tvAboutAppName.text = getString(R.string.app_name)
        tvAboutVersion.text = getString(R.string.settings_about_version_fmt, appVersionName())
        // The safe call lets the layout leave out the about card without a crash; the listener is
        // then simply not set.
        v.findViewById<View?>(R.id.card_about)?.setOnClickListener {
            startActivity(AboutAppActivity.intent(requireContext()))
        }
    }

    /**
     * Falls back to "1.0" both when the package lookup throws and when versionName is null.
     */
    private fun appVersionName(): String {
        return try {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: "1.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0"
        }
    }

    private fun setupAddButtons() {
        btnRoomAdd.setOnClickListener { handleAddRoom() }
        // Both the Done and Go keyboard actions submit the input the same way as the Add button.
        // Returning true consumes the action; any other action is passed on.
        etRoomInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) { handleAddRoom(); true } else false
        }

        btnCategoryAdd.setOnClickListener { handleAddCategory() }
        etCategoryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) { handleAddCategory(); true } else false
        }
    }

    /**
     * The input is trimmed first, so "  " counts as empty and " Kitchen " is stored as "Kitchen".
     * A false result from addRoom is reported as a duplicate, and the text is then left in place
     * for editing.
     */
    private fun handleAddRoom() {
        val input = etRoomInput.text?.toString().orEmpty().trim()
        if (input.isEmpty()) {
            Toast.makeText(requireContext(), R.string.settings_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        val added = TagRepository.addRoom(input)
        if (added) {
            etRoomInput.setText("")
            hideKeyboard(etRoomInput)
            Toast.makeText(requireContext(), R.string.settings_toast_room_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.settings_toast_room_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleAddCategory() {
        val input = etCategoryInput.text?.toString().orEmpty().trim()
        if (input.isEmpty()) {
            Toast.makeText(requireContext(), R.string.settings_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        val added = TagRepository.addCategory(input)
        if (added) {
            etCategoryInput.setText("")
            hideKeyboard(etCategoryInput)
            Toast.makeText(requireContext(), R.string.settings_toast_cat_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.settings_toast_cat_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupDataButtons() {
        btnExport.setOnClickListener {
            doExport()
        }
        btnCopy.setOnClickListener {
            doCopy()
        }
        btnClear.setOnClickListener {
            confirmClearAll()
        }
    }

    /**
     * Exports, copies and previews exactly as doCopy does; only the confirmation toast differs.
     */
    private fun doExport() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        tvExportPreview.setTextColor(requireContext().getColor(R.color.text_primary))
        Toast.makeText(requireContext(), R.string.settings_toast_exported, Toast.LENGTH_SHORT).show()
    }

    private fun doCopy() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        tvExportPreview.setTextColor(requireContext().getColor(R.color.text_primary))
        Toast.makeText(requireContext(), R.string.settings_toast_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * The data is removed only after the user confirms. Devices and repairs are cleared, then tags
     * are reset to defaults rather than emptied. The negative button has no listener, so tapping
     * it only dismisses the dialog.
     */
    private fun confirmClearAll() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_dialog_clear_title)
            .setMessage(R.string.settings_dialog_clear_message)
            .setPositiveButton(R.string.settings_action_clear) { _, _ ->
                DeviceRepository.clearAll()
                RepairRepository.clearAll()
                TagRepository.resetToDefaults(requireContext())
                Toast.makeText(requireContext(), R.string.settings_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    // ----- chip rendering -----

    private fun renderRoomChips() {
        // Removal and the default check are keyed by list position, not by name, so they rely on
        // the index matching the list returned by getRooms.
        renderChips(
            container = flexRooms,
            items = TagRepository.getRooms(),
            isDefault = { i -> TagRepository.isDefaultRoom(i) },
            onRemove = { i -> TagRepository.removeRoom(i) }
        )
    }

    private fun renderCategoryChips() {
        renderChips(
            container = flexCategories,
            items = TagRepository.getCategories(),
            isDefault = { i -> TagRepository.isDefaultCategory(i) },
            onRemove = { i -> TagRepository.removeCategory(i) }
        )
    }

    /**
     * Rebuilds a chip row from scratch. The container is emptied first, so repeated calls never
     * duplicate chips. Each chip is inflated unattached and then added, which keeps the list
     * order. For example, with items ["Hall", "Attic"] and only index 0 being a default, "Hall"
     * gets a dimmed close icon that does nothing, and tapping the icon on "Attic" calls
     * onRemove(1).
     */
    private fun renderChips(
        container: FlexboxLayout,
        items: List<String>,
        isDefault: (Int) -> Boolean,
        onRemove: (Int) -> Unit
    ) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        items.forEachIndexed { index, name ->
            val chipView = inflater.inflate(R.layout.widget_closeable_chip, container, false)
            val tvName = chipView.findViewById<TextView>(R.id.tv_chip_name)
            val ivClose = chipView.findViewById<ImageView>(R.id.iv_chip_close)

            tvName.text = name

            // Default entries get a faded close icon with no listener and no click or focus, so
            // they cannot be removed from this screen.
            if (isDefault(index)) {
                ivClose.alpha = 0.3f
                ivClose.isClickable = false
                ivClose.isFocusable = false
            } else {
                ivClose.alpha = 1.0f
                ivClose.isClickable = true
                ivClose.isFocusable = true
                // The index is captured when the row is drawn. If the list changes without a
                // redraw, this index can point to a different entry.
                ivClose.setOnClickListener { onRemove(index) }
            }

            container.addView(chipView)
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label only describes the clip; the text passed in is what gets pasted.
        val clip = ClipData.newPlainText("warranty_export", text)
        cm.setPrimaryClip(clip)
    }

    /**
     * The view's window token decides which window's soft keyboard is closed.
     */
    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
