/*
 * Hosts four bottom-navigation tabs as fragments that share one container and are kept alive, with
 * switchTab hiding every other tab fragment and showing or adding the chosen one. currentTabId
 * records the tab on screen, survives recreation through the saved bundle, and is the reference
 * the back-stack listener uses to re-hide other tabs. The public navigate methods switch to the
 * cabinet tab and then hand it an edit request or a filter, either at once or from a runnable
 * posted to the decor view. The expiring-soon screen is added over the current tab as a back-stack
 * entry. System-bar insets become bottom padding on the bar and top padding on the container.
 */
package com.lornera.starwarranty.ui.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.WarrantyRiskBucket

class MainActivity : AppCompatActivity() {

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        private const val TAG_ARCHIVE = "tag_archive"
        private const val TAG_CABINET = "tag_cabinet"
        private const val TAG_WORKSHOP = "tag_workshop"
        private const val TAG_PROFILE = "tag_profile"
        private const val TAG_EXPIRING = "tag_expiring_soon"

        /**
         * TAG_EXPIRING is left out, so the hide loops in switchTab and the back-stack listener
         * only ever touch tab fragments, never the overlay.
         */
        private val ALL_TAGS = listOf(TAG_ARCHIVE, TAG_CABINET, TAG_WORKSHOP, TAG_PROFILE)
    }

    private lateinit var bottomNav: BottomNavigationView
    /**
     * Starts on the archive tab and is replaced by the saved value when the activity is recreated.
     */
    private var currentTabId: Int = R.id.tab_archive
    /**
     * Set only by navigateToCabinetWithWarrantyFilter and cleared by the posted delivery or by the
     * other cabinet navigations.
     */
    private var pendingCabinetWarrantyFilter: WarrantyRiskBucket? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing is why the two inset listeners below add padding themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = bars.bottom)
            // Returned unconsumed, so the container's listener still receives the same insets.
            insets
        }

        findViewById<View>(R.id.fragment_container).let { container ->
            ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.updatePadding(top = bars.top)
                insets
            }
        }

        // Popping an overlay undoes its hide() of the tab it was opened from, whichever tab is
        // current now; any tab fragment other than the current one is hidden again. Queued with
        // commit(), since the fragment manager is still running its own transaction here.
        supportFragmentManager.addOnBackStackChangedListener {
            // If currentTabId has no tag, tagFor gives null and every tab fragment counts as
            // stray.
            val stray = ALL_TAGS.filter { it != tagFor(currentTabId) }
                .mapNotNull { supportFragmentManager.findFragmentByTag(it) }
                .filter { !it.isHidden }
            if (stray.isNotEmpty()) {
                supportFragmentManager.beginTransaction().apply { stray.forEach { hide(it) } }.commit()
            }
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            true
        }

        // On recreation the fragment manager restores the fragments itself, so only the tab id is
        // read back.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_archive)
            // Setting the selection fires the item listener, which calls switchTab a second time
            // for the same tab.
            bottomNav.selectedItemId = R.id.tab_archive
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_archive)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        // Ids that tagFor does not map are ignored.
        val tag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(tag)
        // Returns early only when the tab is both current and visible; any other case redoes the
        // hide/show, which also re-hides stray tab fragments.
        if (existing != null && existing.isVisible && currentTabId == tabId) {
            return
        }

        // Tab fragments are kept alive and toggled with hide/show.
        supportFragmentManager.beginTransaction().apply {
            ALL_TAGS.forEach { t ->
                supportFragmentManager.findFragmentByTag(t)?.let { f ->
                    if (f !== existing) hide(f)
                }
            }
            if (existing == null) {
                // A tab's fragment is created only on its first selection, because later calls
                // find it by tag.
                add(R.id.fragment_container, createFragment(tabId), tag)
            } else {
                show(existing)
            }
            // Applied at once: selecting the bar item right after calls switchTab again, which
            // must find this fragment instead of adding a second one.
        }.commitNow()

        // Updated only after the transaction has run, so it never names a tab whose fragment is
        // missing.
        currentTabId = tabId
    }

    /**
     * switchTab only passes ids that tagFor maps, so the error branch is not reached from it.
     */
    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_archive -> ArchiveDashboardFragment()
        R.id.tab_cabinet -> DeviceCabinetFragment()
        R.id.tab_workshop -> WorkshopFragment()
        R.id.tab_profile -> SettingsFragment()
        else -> error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_archive -> TAG_ARCHIVE
        R.id.tab_cabinet -> TAG_CABINET
        R.id.tab_workshop -> TAG_WORKSHOP
        R.id.tab_profile -> TAG_PROFILE
        else -> null
    }

    fun navigateToCabinetAndEdit(deviceId: String) {
        pendingCabinetWarrantyFilter = null
        switchTab(R.id.tab_cabinet)
        // This fires the item listener, which repeats switchTab for the cabinet tab.
        bottomNav.selectedItemId = R.id.tab_cabinet
        // Deferred until the cabinet fragment transaction has been applied.
        window.decorView.post {
            // The fragment is looked up when the runnable runs; if it is absent or of another
            // type, the edit form is not opened.
            val cabinet = supportFragmentManager.findFragmentByTag(TAG_CABINET)
                    as? DeviceCabinetFragment
            cabinet?.openEditForm(deviceId)
        }
    }

    fun navigateToCabinetWithWarrantyFilter(bucket: WarrantyRiskBucket) {
        pendingCabinetWarrantyFilter = bucket
        switchTab(R.id.tab_cabinet)
        bottomNav.selectedItemId = R.id.tab_cabinet
        // The filter is passed through the pending field and a posted runnable, not applied here.
        deliverCabinetWarrantyFilter()
    }

    /** Opens the cabinet showing only devices whose field equals name (room and category cards). */
    fun navigateToCabinetWithTagFilter(name: String, field: (Device) -> String) {
        pendingCabinetWarrantyFilter = null
        switchTab(R.id.tab_cabinet)
        bottomNav.selectedItemId = R.id.tab_cabinet
        // switchTab applies its transaction at once, so the cabinet is already there.
        (supportFragmentManager.findFragmentByTag(TAG_CABINET) as? DeviceCabinetFragment)?.applyTagFilter(name, field)
    }

    private fun deliverCabinetWarrantyFilter() {
        // Does nothing when no warranty filter is pending.
        val bucket = pendingCabinetWarrantyFilter ?: return
        window.decorView.post {
            val cabinet = supportFragmentManager.findFragmentByTag(TAG_CABINET)
                    as? DeviceCabinetFragment
            cabinet?.applyWarrantyFilter(bucket)
            // Cleared after the attempt even if no cabinet fragment was found, so a filter is
            // never delivered twice.
            pendingCabinetWarrantyFilter = null
        }
    }

    fun navigateToExpiringSoon() {
        // With no current tab fragment to hide, no overlay is opened.
        val currentTag = tagFor(currentTabId) ?: return
        val fragment = supportFragmentManager.findFragmentByTag(currentTag) ?: return
        // A second call while the overlay exists is ignored, so only one overlay is stacked.
        if (supportFragmentManager.findFragmentByTag(TAG_EXPIRING) != null) return
        // Shown over the current tab; back navigation returns to it.
        supportFragmentManager.beginTransaction()
            .hide(fragment)
            .add(R.id.fragment_container, ExpiringSoonFragment(), TAG_EXPIRING)
            .addToBackStack(TAG_EXPIRING)
            .commit()
    }
}
