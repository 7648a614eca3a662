/*
 * Shows one book passed in the launching intent and either downloads its PDF through the system
 * DownloadManager or, once a local file exists, opens it in ViewBookActivity, sometimes after an
 * interstitial ad. onCreate uses BookUtils.getBook to decide the starting state. When no file is
 * found, it registers DownloadReceiver and calls verifyDownload to match up with any earlier
 * download of the same URL. The flags isBookAvailable and isBookDownloading are shared by
 * onCreate, onOpenClick and verifyDownload, and they set the button's label and enabled state.
 */
package cyb.ungalvazhkkai

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.analytics.FirebaseAnalytics

import cyb.ungalvazhkkai.interfaces.AdLoadedCallback
import cyb.ungalvazhkkai.model.Book
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.BookUtils
import cyb.ungalvazhkkai.utils.Log
import cyb.ungalvazhkkai.utils.Utils

import java.io.File

import kotlin.concurrent.thread

class ViewActivity : AppCompatActivity(), AdLoadedCallback {
    val TAG = "ViewActivity"
    private lateinit var txt_title: TextView
    private lateinit var txt_description: TextView
    private lateinit var btn_open: Button
    private lateinit var downloadManager: DownloadManager
    /**
     * Created only when no local book file is found, so it stays null otherwise and onDestroy then
     * skips unregistering.
     */
    private var downloadReceiver: DownloadReceiver? = null
    private lateinit var downloadUri: Uri
    private lateinit var book: Book
    /**
     * Null when BookUtils.getBook reports no local copy for the book's id.
     */
    private var bookFile: File? = null
    private var isBookAvailable = false
    /**
     * Set only by verifyDownload, and only when a DownloadManager row with this book's URL is
     * found.
     */
    private var isBookDownloading = false
    private lateinit var imageView: ImageView
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a "book" extra the activity finishes at once and none of the lateinit views or
        // the book are assigned.
        if (intent.extras != null && intent.extras!!.containsKey("book")) {
            txt_title = findViewById(R.id.txt_title)
            txt_description = findViewById(R.id.txt_description)
            btn_open = findViewById(R.id.btn_open)
            imageView = findViewById(R.id.imageView)
            book = intent.extras!!.getParcelable("book")!!
            bookFile = BookUtils.getBook(book.id)
            downloadUri = Uri.parse(book.bookUrl)

            downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            Log.d(TAG, "Book Id: ${book.id}")

            // The image is loaded off the main thread; setImageBitmap must then run on the UI
            // thread, so the result is posted back with runOnUiThread.
            thread {
                val bookImage = BookUtils.getBookImage(book.id)
                runOnUiThread { imageView.setImageBitmap(bookImage) }
            }

            txt_title.text = book.name
            txt_description.text = book.description
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            if (bookFile == null) {
                isBookAvailable = false
                Log.d(TAG, "Book is not available.")
                downloadReceiver = DownloadReceiver()
                registerReceiver(
                    downloadReceiver, IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE
                    )
                )
                // This runs before the label choice below, so a download already in progress sets
                // isBookDownloading in time for the button to show it.
                verifyDownload(false)

            } else {
                Log.d(TAG, "Book is available.")
                isBookAvailable = true
            }
            // Example: no local file and DownloadManager reports the URL as running gives
            // isBookAvailable false and isBookDownloading true, so the button reads "downloading"
            // and is disabled.
            if (isBookAvailable) {
                btn_open.text = getString(R.string.txt_show_ad_open)
            } else if (isBookDownloading) {
                btn_open.text = getString(R.string.downloading)
                btn_open.isEnabled = false
            } else if (!isBookAvailable)
                btn_open.text = getString(R.string.download)

            btn_open.setOnClickListener { view -> onOpenClick(view) }

            val adContainer = findViewById<FrameLayout>(R.id.adView)
            AdsUtils.showAds(this, adContainer)
        } else {
            finish()
        }
    }

    /**
     * Starts a download when the file is absent; otherwise opens the book, first showing the
     * interstitial ad if AdsUtils reports one is loaded.
     */
    private fun onOpenClick(view: View) {
        if (!isBookAvailable) {
            val request = DownloadManager.Request(downloadUri)
            request.setTitle(book.name)
            request.setDescription("Downloading...")

            // The file lands in the app's external files directory as the book id plus ".pdf", so
            // id "42" becomes "42.pdf".
            request.setDestinationInExternalFilesDir(this, null, book.id + ".pdf")

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

            // The returned download id is not kept; the finished download is later matched by URL
            // in verifyDownload.
            downloadManager.enqueue(request)
            btn_open.text = getString(R.string.downloading)
            btn_open.isEnabled = false

        } else {
            btn_open.text = getString(R.string.txt_show_ad_open)
            if (AdsUtils.isInterstitialAdLoaded) {
                // The callback is set before show so that both a dismissed ad and one that fails
                // to show still open the book and request the next ad.
                AdsUtils.interstitialAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Log.d(TAG, "Ad was dismissed.")
                            openBook()
                            AdsUtils.loadInterstitialAd(this@ViewActivity)
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Log.d(TAG, "Ad failed to show.")
                            openBook()
                            AdsUtils.loadInterstitialAd(this@ViewActivity)
                        }
                    }
                AdsUtils.interstitialAd?.show(this)
            } else
                openBook()
        }
    }

    /**
     * Passes the id and name to the reader and logs a SELECT_CONTENT analytics event. Because
     * finish follows, Back from the reader does not return here.
     */
    fun openBook() {
        val intent = Intent(this, ViewBookActivity::class.java)
        intent.putExtra("bookId", book.id)
        intent.putExtra("bookName", book.name)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "book")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book.id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, book.name)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        startActivity(intent)
        finish()
    }

    /**
     * Walks every row the DownloadManager query returns and acts only on rows whose URI equals
     * this book's URL. If several rows match, each one is handled in turn, so the flags reflect
     * the last matching row.
     */
    fun verifyDownload(showMsg: Boolean) {
        var query = DownloadManager.Query()
        // The status flags are OR-ed together, so rows in any of these five states are returned.
        query.setFilterByStatus(
            DownloadManager.STATUS_FAILED
                    or DownloadManager.STATUS_PAUSED
                    or DownloadManager.STATUS_PENDING
                    or DownloadManager.STATUS_RUNNING
                    or DownloadManager.STATUS_SUCCESSFUL
        )
        val cursor = downloadManager.query(query)
        if (cursor.moveToFirst()) {
            Log.d(TAG, "Verifying downloads...")
            do {
                val downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                Log.d(TAG, "Download URI: ${cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))}")
                if (downloadUri.toString() == cursor.getString(
                        cursor.getColumnIndex(
                            DownloadManager.COLUMN_URI
                        )
                    )
                ) {
                    Log.d(TAG, "Download Status: ${cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))}")
                    // Pending, paused and failed rows are all treated the same way: the entry is
                    // removed and BookUtils.removeBook is called, so the next click starts a fresh
                    // download. A successful row updates the button and shows a toast only when
                    // showMsg is true.
                    when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            isBookAvailable = true
                            Log.d(TAG, "Download is Successful")
                            if (showMsg) {
                                Log.d(TAG, "Download Completed")
                                btn_open.isEnabled = true
                                btn_open.text = getString(R.string.txt_show_ad_open)
                                Toast.makeText(this, "Download Completed", Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                        // A pending download is dropped here rather than waited on.
                        DownloadManager.STATUS_PENDING -> {
                            downloadManager.remove(downloadId)
                            BookUtils.removeBook(book.id)
                            isBookDownloading = false
                            Log.d(TAG, "Download Failed.")
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            downloadManager.remove(downloadId)
                            BookUtils.removeBook(book.id)
                            isBookDownloading = false
                            Log.d(TAG, "Download Failed.")
                        }
                        // Only a running download sets isBookDownloading to true; the toast points
                        // the user to the system notification.
                        DownloadManager.STATUS_RUNNING -> {
                            Log.d(TAG, "Download is Running.")
                            isBookDownloading = true
                            Toast.makeText(
                                this,
                                "Book is downloading. Check Notification for downloading status.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        DownloadManager.STATUS_FAILED -> {
                            downloadManager.remove(downloadId)
                            BookUtils.removeBook(book.id)
                            isBookDownloading = false
                            Log.d(TAG, "Download Failed.")
                        }
                    }
                }
            } while (cursor.moveToNext())
        } else {
            // An empty cursor means DownloadManager has no rows at all, so nothing can be
            // downloading.
            isBookDownloading = false
        }
        // The cursor is closed on both paths once the scan is done.
        cursor.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only if onCreate registered it.
        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver)
    }

    /**
     * True sets the ad-open label and false sets the load-ad label; in both cases the button is
     * re-enabled.
     */
    override fun onAdLoaded(status: Boolean) {
        if (status)
            btn_open.text = getString(R.string.txt_show_ad_open)
        else
            btn_open.text = getString(R.string.txt_load_ad)
        btn_open.isEnabled = true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.common_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home finishes the activity, share sends text built from the book's name, and the result
     * still comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_share -> Utils.share(
                this,
                getString(R.string.share_article_magazine, book.name)
            )
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * It is an inner class so it can call verifyDownload. The complete broadcast does not say
     * which download finished, so verifyDownload(true) looks up the status by URL.
     */
    inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Download Receiver")
            when (intent?.action) {
                DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                    verifyDownload(true)
                }
            }
        }
    }
}
