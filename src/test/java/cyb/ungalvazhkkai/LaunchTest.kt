/*
 * Robolectric tests for SplashActivity, where each launch starts it, waits until it finishes and
 * returns the Home intent it started. They check what the first launch sets up: a signed-in user,
 * all three notification switches on, earlier downloads cleared, three notification channels, a
 * loaded interstitial and the image and PDF directories. They also check that these first-run
 * steps don't repeat on a second launch, and that notificationType reaches Home only when the
 * launch comes from a notification.
 */
package cyb.ungalvazhkkai

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.TestEnv.waitFor
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * The default intent is the package's launcher intent, as when the app is opened from the home
     * screen.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Intent {
        val splash = TestEnv.start(SplashActivity::class.java, intent)
        waitFor { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(Home::class.java.name, next.component!!.className)
        return next
    }

    @Test
    fun launchSignsInSetsUpAndOpensHome() {
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A download queued before the first launch must be gone once it ends.
        downloads.enqueue(DownloadManager.Request(Uri.parse("https://www.horoscope-portal.example/old.pdf")))

        val home = launch()

        assertNotNull(FirebaseAuth.getInstance().currentUser)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        for (key in listOf("notify_daily_horoscope", "notify_monthly_magazine", "notify_article")) {
            assertTrue(key, prefs.getBoolean(key, false))
        }
        assertFalse(downloads.query(DownloadManager.Query()).moveToFirst())
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertEquals(setOf("daily_horoscope", "magazine", "article"), channels.map { it.id }.toSet())
        assertTrue(AdsUtils.isInterstitialAdLoaded)
        assertEquals(app.cacheDir.path, FileUtils.imageCacheDir)
        assertEquals(app.getExternalFilesDir(null)!!.path, FileUtils.pdfDir)
        // An ordinary launch passes no notificationType on to Home.
        assertFalse(home.hasExtra("notificationType"))
    }

    @Test
    fun firstRunStepsRunOnce() {
        launch()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // After the first launch a switch is turned off and a download queued; the second launch
        // must leave both untouched.
        prefs.edit().putBoolean("notify_article", false).commit()
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloads.enqueue(DownloadManager.Request(Uri.parse("https://www.horoscope-portal.example/kept.pdf")))

        launch()

        assertFalse(prefs.getBoolean("notify_article", true))
        assertTrue(downloads.query(DownloadManager.Query()).moveToFirst())
    }

    @Test
    fun notificationTypePassesOnOnlyFromANotification() {
        val fromNotification = Intent(app, SplashActivity::class.java)
            .putExtra("isFromNotification", true).putExtra("notificationType", 2)
        assertEquals(2, launch(fromNotification).getIntExtra("notificationType", 0))

        // Without isFromNotification the same type is dropped and Home gets no extra.
        val other = Intent(app, SplashActivity::class.java).putExtra("notificationType", 2)
        assertFalse(launch(other).hasExtra("notificationType"))
    }
}
