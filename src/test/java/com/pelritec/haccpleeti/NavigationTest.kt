/*
 * Checks MainActivity's drawer and back navigation. open selects a drawer entry and screen returns
 * the fragment now shown. Each test launches a fresh activity and checks the fragment type, the
 * action bar title, a toast or the intent started.
 */
package com.pelritec.haccpleeti

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.AppTestSupport.screen
import com.pelritec.haccpleeti.Fragments.ChecklistFragment
import com.pelritec.haccpleeti.Fragments.CorrActionFragment
import com.pelritec.haccpleeti.Fragments.DeviceFragment
import com.pelritec.haccpleeti.Fragments.HomeFragment
import com.pelritec.haccpleeti.Fragments.ReportsFragment
import com.pelritec.haccpleeti.Fragments.SettingsFragment
import com.pelritec.haccpleeti.Fragments.SingleChecklistFragment
import com.pelritec.haccpleeti.Fragments.UserFragment
import com.pelritec.haccpleeti.Helpers.RealmHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each drawer entry opens its screen; the header icon shows the version; Help and Privacy open their addresses; back goes back. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val activity = launch()
        // Pairs each drawer id with the fragment class it must show. The last pair leaves Reports
        // as the title.
        val screens = listOf(R.id.nav_home to HomeFragment::class.java, R.id.nav_devives to DeviceFragment::class.java,
            R.id.nav_users to UserFragment::class.java, R.id.nav_check to ChecklistFragment::class.java,
            R.id.nav_actions to CorrActionFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
            R.id.nav_report to ReportsFragment::class.java)
        for ((id, type) in screens) {
            open(activity, id)
            // The message names the expected class, so a failure shows which entry went wrong.
            assertTrue(type.simpleName, type.isInstance(screen(activity)))
        }
        assertEquals("Reports", activity.supportActionBar!!.title)
    }

    @Test
    fun drawerHeaderIconShowsTheVersion() {
        val activity = launch()
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        AppTestSupport.idle()
        // The icon sits in header view 0 and answers a click with a toast of the version.
        activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.nav_header_icon).performClick()
        assertEquals("ETI v: 1.0", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpAndPrivacyOpenTheirAddressesToView() {
        val activity = launch()
        // A browser activity is registered for https views, so the intents started below have a
        // handler.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
            })
        }
        // With activity checking on, starting an intent no activity matches fails. The finally
        // block turns it off again whatever the outcome.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        try {
            for ((id, url) in listOf(R.id.nav_help to R.string.help_url, R.id.nav_privacy to R.string.privacy_url)) {
                open(activity, id)
                // nextStartedActivity hands back the started intents in order, one per drawer
                // entry.
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(Uri.parse(activity.getString(url)), started.data)
            }
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        }
    }

    @Test
    fun backReturnsToTheScreenBelow() {
        val activity = launch()
        RealmHelper(activity).addCheckListName("Fridge")
        open(activity, R.id.nav_check)
        // Opens the checklist at index 0 through the activity's callback.
        activity.onItemAdapterTapped("Fridge", 0)
        AppTestSupport.idle()
        assertTrue(screen<SingleChecklistFragment>(activity) is SingleChecklistFragment)
        // Back pops the single-checklist screen, and the CheckList title must return with it.
        activity.onBackPressed()
        AppTestSupport.idle()
        assertTrue(screen<ChecklistFragment>(activity) is ChecklistFragment)
        assertEquals("CheckList", activity.supportActionBar!!.title)
    }
}
