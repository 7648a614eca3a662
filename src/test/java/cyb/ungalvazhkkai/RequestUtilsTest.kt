/*
 * Robolectric tests for RequestUtils, the loader behind each cached list. Each call is awaited
 * through TestEnv.await, and the files under TestEnv's source directories are edited between
 * calls. The horoscope cache is kept while the page's modified time stays the same, categories and
 * magazines are downloaded again only when their md5 changes, posts count as fresh only when the
 * answer changes, and when the source can't be reached the cache is kept.
 */
package cyb.ungalvazhkkai

import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.TestEnv.await
import cyb.ungalvazhkkai.TestEnv.edit
import cyb.ungalvazhkkai.utils.RequestUtils
import cyb.ungalvazhkkai.utils.Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestUtilsTest {

    /**
     * A getter, so each call gets a new RequestUtils and anything kept between calls must live in
     * files or Utils.
     */
    private val utils get() = RequestUtils(app)

    @Before
    fun setUp() = TestEnv.setUp()

    @Test
    fun horoscopeCacheIsKeptWhileModifiedGmtIsTheSame() {
        val page = File(TestEnv.wordpressDir, "page-127.json")
        assertTrue(await { utils.loadDailyHoroscope() }.toString().contains("Aries"))

        edit(page, "Aries", "Gemini")
        // The content changed but the modified time did not, so the cached text still comes back.
        assertTrue(await { utils.loadDailyHoroscope() }.toString().contains("Aries"))

        edit(page, "2026-12-18T00:30:00", "2026-12-19T00:30:00")
        // A new modified time brings the new text and rewrites the cache.
        assertTrue(await { utils.loadDailyHoroscope() }.toString().contains("Gemini"))
        assertTrue(File(app.filesDir, "daily_horoscope.json").readText().contains("Gemini"))
    }

    @Test
    fun categoriesAreDownloadedAgainOnlyWhenTheirMd5Changes() {
        val cache = File(app.filesDir, "categories.json")
        val stored = File(TestEnv.storageDir, "categories.json")
        await { utils.loadCategories() }
        assertEquals(3, Utils.categoryJSONArray!!.length())

        // The cache's time is set to 0; an unchanged time after the reload shows the file was not
        // rewritten while the md5 matched.
        cache.setLastModified(0)
        await { utils.loadCategories() }
        assertEquals(0, cache.lastModified())

        // Adding a fourth category changes the md5, so the cache is replaced with a copy of the
        // stored file.
        edit(stored, "\n]", ",\n  {\"id\": 14, \"name\": \"Festivals\"}\n]")
        await { utils.loadCategories() }
        assertEquals(4, Utils.categoryJSONArray!!.length())
        assertEquals(stored.readText(), cache.readText())

        // With the stored file gone, the four cached categories are still loaded.
        stored.delete()
        await { utils.loadCategories() }
        assertEquals(4, Utils.categoryJSONArray!!.length())
    }

    @Test
    fun magazinesAreDownloadedAgainOnlyWhenTheirMd5Changes() {
        val first = await { utils.loadMagazine() }
        assertFalse(first.isFromCache)
        assertEquals(2, first.jsonObject!!.getJSONArray("books").length())

        val cached = await { utils.loadMagazine() }
        assertTrue(cached.isFromCache)
        assertEquals(2, cached.jsonObject!!.getJSONArray("books").length())

        edit(File(TestEnv.storageDir, "magazines.json"), "December Magazine", "January Magazine")
        val changed = await { utils.loadMagazine() }
        assertFalse(changed.isFromCache)
        assertTrue(changed.jsonObject.toString().contains("January Magazine"))

        // When storage can't be reached, the cache is kept.
        File(TestEnv.storageDir, "magazines.json").delete()
        assertTrue(await { utils.loadMagazine() }.isFromCache)
    }

    @Test
    fun postsAreFreshOnlyWhenTheAnswerChanges() {
        // Categories 11 and 12 together give five posts, and 12 alone gives three; the ids are
        // comma-joined with a trailing comma.
        assertEquals(5, await { utils.loadPost(StringBuilder("11,12,")) }.jsonArray!!.length())
        val cached = await { utils.loadPost(StringBuilder("11,12,")) }
        assertTrue(cached.isFromCache)
        assertEquals(5, cached.jsonArray!!.length())

        // Changing one title changes the answer, so it is reported fresh rather than from cache.
        edit(File(TestEnv.wordpressDir, "posts.json"), "Fasting on Ekadasi", "Fasting on Sashti")
        val changed = await { utils.loadPost(StringBuilder("11,12,")) }
        assertFalse(changed.isFromCache)
        assertTrue(changed.jsonArray.toString().contains("Sashti"))
        assertEquals(3, await { utils.loadPost(StringBuilder("12,")) }.jsonArray!!.length())
    }
}
