/*
 * Robolectric tests for Home: loading the categories and scheduling the notification worker once,
 * picking the bottom tab from the notificationType extra, the No Internet dialog, the horoscope
 * tab and its file cache, and reaching settings through a loaded interstitial. The home helper
 * always passes notificationType, 0 unless a test gives another, and selectedTab reads which
 * bottom bar item is chosen.
 */
package cyb.ungalvazhkkai

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.TestEnv.waitFor
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() = TestEnv.setUp()

    private fun home(notificationType: Int = 0) =
        TestEnv.start(Home::class.java, Intent(app, Home::class.java).putExtra("notificationType", notificationType))

    private fun selectedTab(home: Home) = home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId

    @Test
    fun homeLoadsCategoriesAndSchedulesTheWorkerOnce() {
        home()
        waitFor { Utils.categoryJSONArray != null }
        // The category fixture holds three categories.
        assertEquals(3, Utils.categoryJSONArray!!.length())
        // No dialog here means the online path ran; the offline test below shows the dialog that
        // appears otherwise.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A second start must not add another worker: the tag still lists exactly one.
        home()
        val work = WorkManager.getInstance(app).getWorkInfosByTag("notificationworker").get()
        assertEquals(1, work.size)
    }

    @Test
    fun notificationTypeSelectsTheTab() {
        // Types 0 and 1 and the unknown 7 all land on the home item, 2 selects dashboard and 3
        // notifications, which match the types the worker's notification taps carry.
        val tabs = mapOf(
            0 to R.id.navigation_home, 1 to R.id.navigation_home, 2 to R.id.navigation_dashboard,
            3 to R.id.navigation_notifications, 7 to R.id.navigation_home
        )
        // The message names the type, so a failure shows which case broke.
        for ((type, tab) in tabs) assertEquals("type $type", tab, selectedTab(home(type)))
    }

    @Test
    fun offlineShowsNoInternetAndCloseFinishes() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes Utils.checkIfInternet report offline when Home starts.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val home = home()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("No Internet", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the click handler, after which the activity must be
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }

    @Test
    fun horoscopeTabShowsThePageAndCachesIt() {
        val home = home()
        val content = home.findViewById<TextView>(R.id.txt_content)
        waitFor { content.text.contains("Aries") }
        val cache = File(app.filesDir, "daily_horoscope.json")
        // The cache keeps the page's modified time, which RequestUtilsTest shows decides whether
        // the page is fetched again.
        assertTrue(cache.readText().contains("2026-12-18T00:30:00"))

        // A truncated cache is loaded again from the server.
        cache.writeText(cache.readText().take(40))
        val again = home().findViewById<TextView>(R.id.txt_content)
        waitFor { again.text.contains("Aries") }
        // A closing brace at the end shows the cache was written again in full.
        assertTrue(cache.readText().endsWith("}"))
    }

    @Test
    fun horoscopeOfflineWithNoCacheToasts() {
        // Deleting the page source leaves neither a server answer nor a cache, so the horoscope
        // load fails into a toast.
        File(TestEnv.wordpressDir, "page-127.json").delete()
        home()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load Horoscope"))
    }

    @Test
    fun settingsOpensThroughTheInterstitialAndShowsTheSwitches() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The values are stored before Home starts, so the switches must show them rather than
        // their defaults.
        prefs.edit().putBoolean("notify_daily_horoscope", true).putBoolean("notify_article", false).commit()
        val home = home()
        AdsUtils.setupInterstitialAd(home)
        assertTrue(AdsUtils.isInterstitialAdLoaded)

        shadowOf(home).clickMenuItem(R.id.action_settings)
        // Clicking settings uses up the loaded interstitial before the settings screen starts.
        assertFalse(AdsUtils.isInterstitialAdLoaded)
        val settings = TestEnv.next(home, SettingsActivity::class.java)
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsActivity.SettingsFragment
        val horoscope = fragment.findPreference<SwitchPreferenceCompat>("notify_daily_horoscope")!!
        assertTrue(horoscope.isChecked)
        assertFalse(fragment.findPreference<SwitchPreferenceCompat>("notify_article")!!.isChecked)
        // No value is stored for the magazine switch in this test, and it shows unchecked.
        assertFalse(fragment.findPreference<SwitchPreferenceCompat>("notify_monthly_magazine")!!.isChecked)

        // A click on a switch writes the toggled value straight into the default shared
        // preferences.
        horoscope.performClick()
        assertFalse(prefs.getBoolean("notify_daily_horoscope", true))
    }
}
