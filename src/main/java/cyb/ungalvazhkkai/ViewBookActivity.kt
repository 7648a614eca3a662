/*
 * Shows one book as a PDF. onCreate reads the book id and name from the launching intent's extras,
 * opens the book in the PDF view and shows an ad, or closes at once when no id was passed. The
 * menu goes back, shares a message naming the book, or opens settings.
 */
package cyb.ungalvazhkkai

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.BookUtils
import cyb.ungalvazhkkai.utils.Utils

class ViewBookActivity : AppCompatActivity() {

    private val TAG: String = "ViewBook"
    private lateinit var pdfView : PDFView
    /**
     * Set only in onCreate, and only when the extras hold a bookId.
     */
    lateinit var bookId: String
    lateinit var bookName: String

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         Utils.disableScreenCapture(this.window)
        setContentView(R.layout.activity_view_book)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

         pdfView = findViewById(R.id.pdfView)
         var bundle: Bundle? = intent.extras
         if(bundle != null && bundle.containsKey("bookId")) {
             // Once bookId is present, bookName must be present too, because the !! on it throws
             // if it is missing.
             bookId = bundle.getString("bookId")!!
             bookName = bundle.getString("bookName")!!
             val book = BookUtils.getBook(bookId)
             // The value BookUtils.getBook returns for the id is handed to fromFile, and load()
             // starts rendering it.
             pdfView.fromFile(book).load()
             AdsUtils.showAds(this, findViewById(R.id.adView))
         } else {
             // With no bookId there is nothing to open, so the activity closes and the lateinit
             // fields stay unassigned.
             finish()
         }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.common_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {finish()}
            R.id.action_share ->{
                // The book name fills the format argument of the share string resource.
                val shareText = getString(R.string.share_article_magazine, bookName)
                Utils.share(this, shareText)
            }
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }
}
