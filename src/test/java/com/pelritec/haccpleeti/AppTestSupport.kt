package com.pelritec.haccpleeti

import android.Manifest
import android.app.Fragment
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.pelritec.haccpleeti.DIshTempBlue.RadianceDeviceHelper
import com.pelritec.haccpleeti.Fragments.HomeFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the app as its users do, with Bluetooth on, and drives its screens and dialogs. */
object AppTestSupport {

    /** The started activity's controller, to recreate it as a rotation does. */
    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    fun launch(devices: String = "", intent: Intent? = null): MainActivity {
        // Set before the activity starts, so each launch sees this test's devices.
        System.setProperty("thermalib.devices", devices)
        // These statics live for the whole JVM; clearing them stops one test's devices or
        // selection from leaking into the next.
        RadianceDeviceHelper.deviceList.clear()
        RadianceDeviceHelper.connectionList.clear()
        HomeFragment.currentSelectedDevice = null
        // a new process: FileProvider keeps its roots per authority, and each test has new folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Clears the static user, list and item selections.
        Struct.setUserInt(-1); Struct.setcListInt(-1); Struct.setItemInt(-1)
        val app = RuntimeEnvironment.getApplication()
        // Granted up front so no permission request interrupts the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With Bluetooth on and LE supported, the app takes its Bluetooth path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The launcher intent unless the test passes its own.
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        val activity = controller.get()
        // Lets tasks posted with a delay during startup run before the test goes on.
        idle(4)
        return activity
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within it.
     */
    fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun open(activity: MainActivity, itemId: Int) {
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(itemId))
        idle(2)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> screen(activity: MainActivity): T = activity.fragmentManager.findFragmentById(R.id.content_frame) as T

    /**
     * Throws when the latest dialog is not a MaterialDialog.
     */
    fun dialog(): MaterialDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    /** Types into the latest input dialog and presses its positive button. */
    fun enter(text: String) {
        val d = dialog()
        d.inputEditText!!.setText(text)
        d.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }

    /** Picks an entry of the latest list dialog. */
    fun pick(position: Int) {
        val d = dialog()
        // The dialog's list is never laid out in tests; measuring and laying it out creates its
        // view holders.
        d.recyclerView.measure(0, 0)
        d.recyclerView.layout(0, 0, 1000, 1000)
        d.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }
}

/** The rows a DragListView shows, laid out as on screen. */
fun com.woxthebox.draglistview.DragListView.rows(): List<android.view.View> {
    // Only rows that fit the exact 1000 by 3000 frame are created and returned.
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(3000, android.view.View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 3000)
    return (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
}

/** A drag of a row from one place to another, as the list reports it when the finger lifts. */
fun com.woxthebox.draglistview.DragListView.drag(from: Int, to: Int) {
    // The row moves in the adapter first, as a real drag does, before the private listener is
    // called.
    adapter.changeItemPosition(from, to)
    val f = com.woxthebox.draglistview.DragListView::class.java.getDeclaredField("mDragListListener").apply { isAccessible = true }
    (f.get(this) as com.woxthebox.draglistview.DragListView.DragListListener).onItemDragEnded(from, to)
    AppTestSupport.idle()
}

/** A left swipe of a row, as the swipe helper reports it. */
fun com.woxthebox.draglistview.DragListView.swipeLeft(position: Int) {
    val item = rows()[position] as com.woxthebox.draglistview.swipe.ListSwipeItem
    // The helper and its listener are private, so they are read through reflection.
    val h = com.woxthebox.draglistview.DragListView::class.java.getDeclaredField("mSwipeHelper").apply { isAccessible = true }.get(this)
    val l = h.javaClass.getDeclaredField("mSwipeListener").apply { isAccessible = true }.get(h) as com.woxthebox.draglistview.swipe.ListSwipeHelper.OnSwipeListener
    // The swipe starts first so the row's allowed direction is set, as in a real swipe.
    l.onItemSwipeStarted(item)
    l.onItemSwipeEnded(item, com.woxthebox.draglistview.swipe.ListSwipeItem.SwipeDirection.LEFT)
    AppTestSupport.idle()
}
