package com.lornera.starwarranty

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.MemoRepository
import com.lornera.starwarranty.data.repo.PhotoRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.SparePartRepository
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.ui.main.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Starts the app as Android would (Application, then MainActivity) and drives it through its views.
 * The repositories are Kotlin objects that outlive one test, so each test reloads them from the
 * fresh app data of its own Application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    private var controller: ActivityController<MainActivity>? = null
    protected val activity: MainActivity get() = controller!!.get()

    @Before
    fun reloadBeforeTest() = reloadRepositories()

    @After
    fun closeActivity() {
        controller?.pause()?.stop()?.destroy()
    }

    /** Drops what the repositories hold in memory and loads them again from MMKVStore. */
    protected fun reloadRepositories() {
        val app = RuntimeEnvironment.getApplication()
        listOf(DeviceRepository, MemoRepository, PhotoRepository, RepairRepository, SparePartRepository, TagRepository)
            .forEach { repo ->
                repo.javaClass.declaredFields.forEach { f ->
                    f.isAccessible = true
                    val value = f.get(repo)
                    if (value is java.util.ArrayList<*>) value.clear()
                    if (f.name == "initialized") f.setBoolean(repo, false)
                }
                repo.javaClass.getMethod("init", android.content.Context::class.java).invoke(repo, app)
            }
    }

    protected fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun selectTab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        idle()
    }

    /** The one fragment of this type that is on screen. */
    protected inline fun <reified T : Fragment> shown(): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().single { it.isVisible }

    protected fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

    protected fun Fragment.text(id: Int): String = find<TextView>(id).text.toString()

    protected fun Fragment.click(id: Int) = click(find(id))

    protected fun click(view: View) {
        view.performClick()
        idle()
    }

    /** Texts of the views shown under [view], in layout order. */
    protected fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays out every row of a list and returns the rows' views. */
    protected fun rows(rv: RecyclerView): List<View> {
        rv.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)
        )
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    protected fun rowTexts(rv: RecyclerView): List<String> = rows(rv).map { texts(it).joinToString(" ") }

    /** Presses a button of the newest dialog, framework or AppCompat. */
    protected fun pressDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        val button = when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(which)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
            else -> error("no alert dialog: $dialog")
        }
        click(button)
    }

    protected fun <T : View> dialogView(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

    /** Views of one type in the newest dialog, for dialogs built in code without ids. */
    protected inline fun <reified T : View> inDialog(): List<T> =
        allViews(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<T>()

    protected fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    protected fun recreate() {
        controller = controller!!.recreate()
        idle()
    }

    /** A device whose warranty ends [days] from today (12 months from a purchase a year before). */
    protected fun deviceEndingIn(days: Long, name: String = "设备$days", room: String = "", category: String = ""): Device {
        val cal = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, days.toInt())
            add(Calendar.MONTH, -12)
        }
        val purchase = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        return Device(name = name, room = room, category = category, purchaseDate = purchase, warrantyMonths = 12)
    }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)
}
