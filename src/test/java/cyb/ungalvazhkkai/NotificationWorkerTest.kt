/*
 * Robolectric tests for NotificationWorker. Set-up fills every cache through RequestUtils, then
 * changes the sources so that one horoscope, one post and one book are newer than what is cached.
 * The tests enable switches, run the worker once as one-time work, require it to succeed and read
 * back the active notifications as id-to-title pairs. They check that only enabled kinds are
 * checked and notified, that each tap opens SplashActivity with its kind, and that a second run
 * finds nothing new.
 */
package cyb.ungalvazhkkai

import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.TestEnv.await
import cyb.ungalvazhkkai.TestEnv.edit
import cyb.ungalvazhkkai.utils.NotificationWorker
import cyb.ungalvazhkkai.utils.RequestUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {

    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Caches as the app leaves them, then a new post, a new book and a horoscope newer than the cache. */
    @Before
    fun setUp() {
        TestEnv.setUp()
        val utils = RequestUtils(app)
        // Each load finishes before the next starts; posts are asked for categories 11, 12 and 13,
        // written with a trailing comma.
        await { utils.loadCategories() }
        await { utils.loadPost(StringBuilder("11,12,13,")) }
        await { utils.loadMagazine() }
        await { utils.loadDailyHoroscope() }
        // Moving the cached modified time back makes the server's page count as newer.
        edit(File(app.filesDir, "daily_horoscope.json"), "2026-12-18T00:30:00", "2020-01-01T00:00:00")
        // Post 206 is placed first in the post source, filed under category 12.
        edit(File(TestEnv.wordpressDir, "posts.json"), "[\n", "[\n  {\"id\": 206, \"title\": {\"rendered\": \"New moon rites\"}, \"categories\": [12]},\n")
        edit(File(TestEnv.storageDir, "magazines.json"), "[\n", "[\n  {\"id\": \"103\", \"tamil_name\": \"January Magazine\", \"image_large\": \"\", \"download\": \"\", \"description\": \"\"},\n")
    }

    /**
     * commit writes at once, so the worker reads the new switches.
     */
    private fun enable(daily: Boolean, magazine: Boolean, article: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_daily_horoscope", daily)
            .putBoolean("notify_monthly_magazine", magazine).putBoolean("notify_article", article).commit()

    private fun runWorker(): Map<Int, String> {
        val request = OneTimeWorkRequest.from(NotificationWorker::class.java)
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // The worker must both finish and end SUCCEEDED, or the test fails.
        TestEnv.waitFor { workManager.getWorkInfoById(request.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get().state)
        return notifications.activeNotifications.associate {
            it.id to it.notification.extras.getCharSequence("android.title").toString()
        }
    }

    @Test
    fun workerNotifiesEachNewItemOnceAndEachTapOpensItsKind() {
        enable(daily = true, magazine = true, article = true)
        val posted = runWorker()
        // Id 1 is the horoscope notification; the post and the book use their own ids, 206 and
        // 103.
        assertEquals(setOf(1, 206, 103), posted.keys)
        assertEquals("New moon rites", posted[206])
        assertEquals("January Magazine", posted[103])
        // Taps reopen SplashActivity flagged as from a notification, with type 1 for the
        // horoscope, 2 for the book and 3 for the post.
        for ((id, kind) in mapOf(1 to 1, 103 to 2, 206 to 3)) {
            val tap = shadowOf(notifications.activeNotifications.single { it.id == id }.notification.contentIntent).savedIntent
            assertEquals(SplashActivity::class.java.name, tap.component!!.className)
            assertTrue(tap.getBooleanExtra("isFromNotification", false))
            assertEquals(kind, tap.getIntExtra("notificationType", 0))
        }

        notifications.cancelAll()
        // The first run updated the caches, so a second run finds nothing new and posts nothing.
        assertEquals(emptyMap<Int, String>(), runWorker())
    }

    @Test
    fun workerChecksOnlyTheEnabledKinds() {
        enable(daily = false, magazine = true, article = false)
        assertEquals(setOf(103), runWorker().keys)
        // With articles off, posts aren't fetched, so the cache still lacks post 206.
        assertFalse(File(app.filesDir, "post.json").readText().contains("206"))

        enable(daily = false, magazine = false, article = false)
        // Even with a changed book in storage, having every switch off posts nothing.
        edit(File(TestEnv.storageDir, "magazines.json"), "January", "February")
        notifications.cancelAll()
        assertEquals(emptyMap<Int, String>(), runWorker())
    }
}
