/*
 * Robolectric tests for the magazines tab, the book page and the thumbnail helper. The tab is
 * opened by starting Home with notificationType 2; covers are cached as <id>.jpg with a
 * <id>_thumb.jpg beside them, and the list is fetched again when the stored file changes or the
 * cache can't be parsed. The page test follows a book from Download through Downloading… to Open
 * via the DownloadManager and its completion broadcast, and checks how the page settles each
 * existing download status before Open hands the PDF to the reader.
 */
package cyb.ungalvazhkkai

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import cyb.ungalvazhkkai.TestEnv.app
import cyb.ungalvazhkkai.TestEnv.waitFor
import cyb.ungalvazhkkai.model.Book
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.BookUtils
import cyb.ungalvazhkkai.utils.FileUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MagazinesTest {

    /**
     * A getter, so the service is looked up on each use, after setUp has run.
     */
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * Both URLs are built from the id, so the page's download is named book-<id>.pdf and the
     * fixture's cover is cover-<id>.png.
     */
    private fun book(id: String, name: String) = Book().apply {
        this.id = id
        this.name = name
        imageUrl = "https://www.horoscope-portal.example/wp-content/uploads/cover-$id.png"
        bookUrl = "https://www.horoscope-portal.example/wp-content/uploads/book-$id.pdf"
        description = "About $name"
    }

    private fun page(book: Book) =
        TestEnv.start(ViewActivity::class.java, Intent(app, ViewActivity::class.java).putExtra("book", book))

    private fun button(activity: ViewActivity) = activity.findViewById<Button>(R.id.btn_open)

    private fun magazinesTab(): Pair<Home, RecyclerView> {
        val home = TestEnv.start(Home::class.java, Intent(app, Home::class.java).putExtra("notificationType", 2))
        return home to home.findViewById(R.id.list)
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row not yet laid out, and the !! then
     * fails the test.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun magazinesTabListsTheBooksWithTheirCovers() {
        val queues = TestEnv.volleyQueues()
        val (home, list) = magazinesTab()
        // The magazine fixture holds two books.
        waitFor { list.childCount == 2 }
        assertEquals("December Magazine", list.row(0).findViewById<TextView>(R.id.textView).text)
        // Each cover is cached as <id>.jpg and a smaller <id>_thumb.jpg is made from it.
        waitFor { File(FileUtils.imageCacheDir, "102_thumb.jpg").exists() && File(FileUtils.imageCacheDir, "101_thumb.jpg").exists() }
        assertTrue(File(FileUtils.imageCacheDir, "101.jpg").exists())
        waitFor {
            val cover = list.row(0).findViewById<ImageView>(R.id.imageView)
            // The cover counts as loaded once its drawable no longer comes from the placeholder
            // resource.
            shadowOf(cover.drawable).createdFromResId != R.drawable.ic_image_placeholder
        }

        list.row(1).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ViewActivity::class.java.name, intent.component!!.className)
        assertEquals("102", intent.getParcelableExtra<Book>("book")!!.id)

        // Editing the stored file changes its md5, so the next start of the tab downloads it again
        // and shows the new name.
        TestEnv.edit(File(TestEnv.storageDir, "magazines.json"), "December", "January")
        val (_, changed) = magazinesTab()
        waitFor { changed.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.textView)?.text == "January Magazine" }

        // A truncated cache is loaded again from storage.
        File(app.filesDir, "magazines.json").writeText("{\"books\": [")
        val (_, reloaded) = magazinesTab()
        // After the unreadable cache is replaced, both books are listed again.
        waitFor { reloaded.adapter!!.itemCount == 2 }
        // The covers of every list load through one request queue.
        waitFor { TestEnv.volleyQueues() <= queues + 1 }
    }

    @Test
    fun downloadIsEnqueuedAndItsCompletionTurnsTheButtonToOpen() {
        val activity = page(book("101", "December Magazine"))
        assertEquals("December Magazine", activity.findViewById<TextView>(R.id.txt_title).text)
        assertEquals("About December Magazine", activity.findViewById<TextView>(R.id.txt_description).text)
        assertEquals("Download", button(activity).text)

        button(activity).performClick()
        // The label uses a single ellipsis character, and the button stays disabled while the
        // download runs.
        assertEquals("Downloading…", button(activity).text)
        assertFalse(button(activity).isEnabled)
        val cursor = downloads.query(DownloadManager.Query())
        assertTrue(cursor.moveToFirst())
        // The request id comes from the COLUMN_ID of the first row of the download cursor.
        val request = shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)))
        assertEquals("book-101.pdf", shadowOf(request).uri.lastPathSegment)
        // The file lands in pdfDir as <id>.pdf, the name the page later checks for.
        assertEquals(File(FileUtils.pdfDir, "101.pdf").path, shadowOf(request).destination.path)

        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // With the status set to successful, the completion broadcast turns the button into Open
        // and shows a toast.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Open", button(activity).text)
        assertTrue(button(activity).isEnabled)
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageReconcilesEachDownloadState() {
        val book = book("101", "December Magazine")
        // Only a running download shows Downloading…; a successful one shows Open, and failed,
        // paused and pending ones fall back to Download.
        val states = mapOf(
            DownloadManager.STATUS_RUNNING to "Downloading…", DownloadManager.STATUS_SUCCESSFUL to "Open",
            DownloadManager.STATUS_FAILED to "Download", DownloadManager.STATUS_PAUSED to "Download",
            DownloadManager.STATUS_PENDING to "Download"
        )
        for ((status, text) in states) {
            // Each round queues a download for the book's URL, gives it one status and opens a new
            // page.
            val id = downloads.enqueue(DownloadManager.Request(android.net.Uri.parse(book.bookUrl)))
            shadowOf(shadowOf(downloads).getRequest(id)).status = status
            val activity = page(book)
            assertEquals("status $status", text, button(activity).text)
            // Only the running status leaves the button disabled.
            assertEquals("status $status", status != DownloadManager.STATUS_RUNNING, button(activity).isEnabled)
            val kept = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_SUCCESSFUL
            // Running and successful downloads stay queued; the page removes those in every other
            // status.
            assertEquals("status $status", kept, shadowOf(downloads).getRequest(id) != null)
            // Removing the download lets the next round start with only its own.
            downloads.remove(id)
        }
    }

    @Test
    fun openShowsTheBookInTheReader() {
        // A PDF already in pdfDir as <id>.pdf makes the page show Open at once.
        File(TestEnv.wordpressDir, "uploads/book-102.pdf").copyTo(File(FileUtils.pdfDir, "102.pdf"))
        val page = page(book("102", "November Magazine"))
        assertEquals("Open", button(page).text)
        AdsUtils.setupInterstitialAd(page)

        button(page).performClick()
        // Open finishes the page before the reader starts.
        assertTrue(page.isFinishing)
        val reader = TestEnv.next(page, ViewBookActivity::class.java)
        // The fixture PDF has three pages.
        assertEquals(3, reader.findViewById<PDFView>(R.id.pdfView).pageCount)
        // The reader window carries FLAG_SECURE, so its pages can't be captured.
        assertTrue(reader.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun thumbnailIsSampledByPowersOfTwoDownToAbout96() {
        // Each case fits halving only while both halved sides stay at or above 96: 800×600 goes to
        // 400×300 and then 200×150, since the next halving would be 100×75; 150×100 would become
        // 75×50 and 400×97 would become 200×48, so both stay as they are.
        val sizes = mapOf(800 to 600 to (200 to 150), 150 to 100 to (150 to 100), 400 to 97 to (400 to 97))
        for ((size, thumb) in sizes) {
            File(FileUtils.imageCacheDir, "7.jpg").outputStream().use {
                Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            // The helper reads 7.jpg from the image cache, writes 7_thumb.jpg and reports true.
            assertTrue(BookUtils.setBookThumbImage("7"))
            val made = BitmapFactory.decodeFile(File(FileUtils.imageCacheDir, "7_thumb.jpg").path)
            assertEquals("size $size", thumb, made.width to made.height)
        }
    }
}
