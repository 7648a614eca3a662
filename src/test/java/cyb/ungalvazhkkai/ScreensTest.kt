/*
 * Robolectric tests for what every screen shares: the share menu opens a chooser around a
 * plain-text intent, each screen shows a banner in its adView frame, and the settings item opens
 * SettingsActivity. They also check that each screen opened without its required extras finishes
 * at once.
 */
package cyb.ungalvazhkkai

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.model.Book
import cyb.ungalvazhkkai.ui.others.ViewPostActivity
import cyb.ungalvazhkkai.utils.AdsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * The share item must start a chooser; the text is read from the intent wrapped inside it.
     */
    private fun sharedText(activity: Activity): String? {
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun everyScreenSharesItsTextShowsABannerAndOpensSettings() {
        val book = Book().apply {
            id = "101"; name = "December Magazine"; imageUrl = ""; bookUrl = "https://www.horoscope-portal.example/b.pdf"; description = ""
        }
        // Home shares the share_common string, and the other screens share a sentence naming their
        // book or post.
        val screens = mapOf(
            TestEnv.start(Home::class.java) to app.getString(R.string.share_common),
            TestEnv.start(ViewActivity::class.java, Intent(app, ViewActivity::class.java).putExtra("book", book))
                to "Read December Magazine in Ungal Vazhkkai.",
            TestEnv.start(ViewBookActivity::class.java, Intent(app, ViewBookActivity::class.java)
                .putExtra("bookId", "101").putExtra("bookName", "December Magazine")) to "Read December Magazine in Ungal Vazhkkai.",
            TestEnv.start(ViewPostActivity::class.java, Intent(app, ViewPostActivity::class.java)
                .putExtra("id", "204").putExtra("name", "Fasting on Ekadasi")) to "Read Fasting on Ekadasi in Ungal Vazhkkai."
        )
        // With no interstitial loaded, the settings item is expected to open SettingsActivity
        // straight away.
        AdsUtils.isInterstitialAdLoaded = false
        for ((screen, text) in screens) {
            val name = screen.javaClass.simpleName
            assertEquals(name, text, sharedText(screen))
            // The banner is the first child of the adView frame.
            assertTrue(name, screen.findViewById<FrameLayout>(R.id.adView).getChildAt(0) is AdView)
            shadowOf(screen).clickMenuItem(R.id.action_settings)
            assertEquals(name, SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun screensWithoutTheirExtrasFinish() {
        // None of these screens gets an extra, and each must be finishing right after start.
        for (type in listOf(ViewActivity::class.java, ViewBookActivity::class.java, ViewPostActivity::class.java)) {
            assertTrue(type.simpleName, TestEnv.start(type).isFinishing)
        }
    }
}
