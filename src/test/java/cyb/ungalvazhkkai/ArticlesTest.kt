/*
 * Robolectric tests for the articles tab of Home and for the single-post screen, each run after
 * TestEnv.setUp. The helpers start Home, wait for the shared category array, switch the bottom bar
 * to the articles item, wait for rows, and then read every row's text after a forced layout. The
 * tests check that posts are grouped under their category headings, that unreadable cache files
 * are loaded again and the list survives losing the post source, and that a post screen shows its
 * content and image or keeps its placeholder, and ends its request queue on close.
 */
package cyb.ungalvazhkkai

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.TestEnv.waitFor
import cyb.ungalvazhkkai.ui.others.OthersFragment
import cyb.ungalvazhkkai.ui.others.ViewPostActivity
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {

    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * Drives ViewPostActivity through create, start and resume with the id and name extras the
     * screen reads, returning the controller so a test can later pause and destroy it.
     */
    private fun post(id: String, name: String) = Robolectric.buildActivity(
        ViewPostActivity::class.java,
        Intent(app, ViewPostActivity::class.java).putExtra("id", id).putExtra("name", name)
    ).setup()

    private fun articlesTab(): Home {
        val home = TestEnv.start(Home::class.java)
        // The tab is selected only after Home has filled the shared category array, which the
        // articles tab reads.
        waitFor { Utils.categoryJSONArray != null }
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        // The elvis binds tighter than the comparison, so a missing list or adapter counts as zero
        // rows and the wait goes on.
        waitFor { home.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0 > 0 }
        return home
    }

    private fun texts(list: RecyclerView): List<String> {
        // Laying the list out at 320 by 5000 pixels makes it tall enough for every fixture row to
        // be bound as a child, so childCount covers the whole list rather than one screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 5000)
        // Every child is cast to TextView, so headings and post rows alike must be plain text
        // views.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Each category name is followed by its posts' titles; the new-year post belongs to both
     * categories and so appears under each.
     */
    private val listed = listOf(
        "Astrology", "Saturn moves to Pisces", "Stars and prayers for the new year", "Reading your birth chart",
        "Spirituality", "Fasting on Ekadasi", "Stars and prayers for the new year", "The meaning of the lamp"
    )

    @Test
    fun articlesTabGroupsThePostsUnderTheirCategories() {
        val home = articlesTab()
        val list = home.findViewById<RecyclerView>(R.id.list)
        assertEquals(listed, texts(list))
        // Building the tab also writes the fetched posts to post.json in internal files storage.
        assertTrue(File(app.filesDir, "post.json").exists())

        // The view made again for the same fragment, as on return from the back stack, lists each once.
        val host = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        val fragment = host.fragments.single { it is OthersFragment }
        // commitNow runs each step at once, so the view is gone and built again before the next
        // line looks it up, while the fragment instance stays the same.
        host.beginTransaction().detach(fragment).commitNow()
        host.beginTransaction().attach(fragment).commitNow()
        val again = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        waitFor { again.adapter!!.itemCount > 0 }
        assertEquals(listed, texts(again))

        AdsUtils.setupInterstitialAd(home)
        // Child 1 is the first post under the Astrology heading, whose id and title the started
        // intent must carry.
        list.getChildAt(1).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ViewPostActivity::class.java.name, intent.component!!.className)
        assertEquals("205", intent.getStringExtra("id"))
        assertEquals("Saturn moves to Pisces", intent.getStringExtra("name"))
    }

    @Test
    fun articlesTabLoadsAgainFromUnreadableCachesAndKeepsItsListOffline() {
        // Both caches are cut off inside the first object so they can't be parsed; the tab must
        // still reach the full list by loading again.
        File(app.filesDir, "categories.json").writeText("[{\"id\": 11")
        File(app.filesDir, "post.json").writeText("[{\"id\": 20")
        assertEquals(listed, texts(articlesTab().findViewById(R.id.list)))

        // With the post source gone, the next start must keep the list built from the cache that
        // the first start rewrote.
        File(TestEnv.wordpressDir, "posts.json").delete()
        val list = articlesTab().findViewById<RecyclerView>(R.id.list)
        // Waiting a full second gives any late failing request time to change the list before it
        // is read.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        assertEquals(listed, texts(list))
    }

    @Test
    fun postShowsItsContentAndFeaturedImage() {
        // The number of live request queues is taken before the screen opens; after destroy it
        // must fall back to at most this count.
        val queues = TestEnv.volleyQueues()
        val screen = post("205", "Saturn moves to Pisces")
        val activity = screen.get()
        assertEquals("Saturn moves to Pisces", activity.title)
        val image = activity.findViewById<ImageView>(R.id.imageView)
        waitFor { image.drawable != null }
        // The placeholder is the image view's background, so a null background after the drawable
        // arrives shows the loaded image replaced it.
        assertNull(image.background)
        assertTrue(activity.findViewById<TextView>(R.id.txt_content).text.contains("transit of Saturn"))

        // Closing the screen ends its request queue.
        screen.pause().stop().destroy()
        waitFor { TestEnv.volleyQueues() <= queues }
    }

    @Test
    fun postWithoutImageOrUnknownKeepsThePlaceholder() {
        val plain = post("204", "Fasting on Ekadasi").get()
        val content = plain.findViewById<TextView>(R.id.txt_content)
        waitFor { content.text.isNotEmpty() }
        // Sleeping and then idling the main looper lets any image request answer and its callback
        // run, so the kept background is not just a too-early check.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(plain.findViewById<ImageView>(R.id.imageView).background)

        // Id 999 matches no post: the loading bar must still be hidden, and the content stays
        // empty.
        val unknown = post("999", "Gone").get()
        val loading = unknown.findViewById<View>(R.id.loadingbar)
        waitFor { loading.visibility != View.VISIBLE }
        assertEquals("", unknown.findViewById<TextView>(R.id.txt_content).text.toString())
    }
}
