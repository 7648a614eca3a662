/*
 * Shows a two-column grid of magazines built from a JSON object that has a "books" array. load
 * picks the source: a parseable "magazines.json" in the app's files directory is drawn at once and
 * then refreshed from RequestUtils.loadMagazine; otherwise only the network result is used. Every
 * source ends in updateUI, which refills the shared books list, redraws the adapter and asks
 * BookUtils to fetch images. Each imageLoaded callback then redraws one row, and tapping a row
 * opens ViewActivity with that Book.
 */
package cyb.ungalvazhkkai.ui.magazines

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import cyb.ungalvazhkkai.R
import cyb.ungalvazhkkai.ViewActivity
import cyb.ungalvazhkkai.interfaces.ImageLoadedCallback
import cyb.ungalvazhkkai.model.Book
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.BookUtils
import cyb.ungalvazhkkai.utils.FileUtils
import cyb.ungalvazhkkai.utils.Log
import cyb.ungalvazhkkai.utils.RequestUtils

import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONObject

class MagazinesFragment : Fragment(), ImageLoadedCallback {

    private val TAG = "MagazinesFragment"

    private lateinit var activity: Activity

    private lateinit var storageHomeReference: StorageReference

    /**
     * Shared by updateUI and the adapter; updateUI clears and refills it on each call, so the grid
     * always shows the most recently applied list.
     */
    private val books = ArrayList<Book>()
    private lateinit var list: RecyclerView
    private lateinit var loadingBar: ContentLoadingProgressBar
    private val myAdapter = MyAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_magazines, container, false)

        // Captured before load runs, because the file path, RequestUtils and the adapter's
        // inflater all depend on it.
        activity = requireActivity()

        storageHomeReference = FirebaseStorage.getInstance().getReference("/magazines.json")

        list = view.findViewById(R.id.list)

        loadingBar = view.findViewById(R.id.loadingbar)
        loadingBar.isIndeterminate = true
        // Hidden only by updateUI, so it stays visible when every load attempt yields no list.
        loadingBar.show()

        // A span count of 2 puts two cells in each row, so 5 books fill three rows with one empty
        // cell.
        val gridLayoutManager = GridLayoutManager(activity, 2)
        list.layoutManager = gridLayoutManager
        list.adapter = myAdapter

        // Called after the adapter is attached so that notifyDataSetChanged in updateUI reaches
        // the list.
        load()

        val adView = view.findViewById<FrameLayout>(R.id.adView)
        AdsUtils.showAds(activity, adView)

        return view
    }

    private fun load() {

        val file = File(activity.filesDir, "magazines.json")
        if (file.exists()) {

            val jsonObject = FileUtils.loadJSONObjectFromFile(file)
            // If the local file cannot be parsed, the list is loaded from the network.
            if (jsonObject != null) {
                Log.d(TAG, "Load Magazine from local.")
                updateUI(jsonObject)

                // Refresh in the background; replace the cached list only if it is stale.
                lifecycleScope.launch {
                    val utils = RequestUtils(activity)
                    val requestObject = utils.loadMagazine()
                    // A result that was not served from cache is newer than the local list, so it
                    // replaces what was drawn from the file. A cached result leaves the grid
                    // untouched.
                    if (!requestObject.isFromCache) {
                        Log.d(TAG, "Local Magazine Cache is invalid and UI updated with latest.")
                        val latestObject = requestObject.jsonObject
                        if (latestObject != null) {
                            updateUI(latestObject)
                        } else {
                            Toast.makeText(context, "Failed to update the last magazine list!", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else {
                // When the local file cannot be parsed, a failed request leaves the grid empty
                // without a toast.
                lifecycleScope.launch { RequestUtils(activity).loadMagazine().jsonObject?.let { updateUI(it) } }
            }
        } else {
            // File does not exist
            val utils = RequestUtils(activity)
            lifecycleScope.launch {
                val requestObject = utils.loadMagazine()
                val latestObject = requestObject.jsonObject
                if (latestObject != null) {
                    updateUI(latestObject)
                } else {
                    Toast.makeText(context, "Failed to load from the internet. Try again!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The getJSONArray and getString calls throw JSONException when "books" or any per-book key is
     * absent, so one malformed entry stops the whole update before the adapter is notified.
     */
    fun updateUI(jsonObject: JSONObject) {

        books.clear()

        val jsonArray = jsonObject.getJSONArray("books")
        val size = jsonArray.length()
        // An empty array leaves books empty after the clear, so the grid becomes blank rather than
        // keeping the old rows.
        if (size > 0) {
            for (i in 0 until size) {

                val objectChild = jsonArray.getJSONObject(i)

                val book = Book()
                book.id = objectChild.getString("id")
                // The JSON keys map onto Book fields: tamil_name becomes name, image_large becomes
                // imageUrl and download becomes bookUrl.
                book.name = objectChild.getString("tamil_name")
                book.imageUrl = objectChild.getString("image_large")
                book.bookUrl = objectChild.getString("download")
                book.description = objectChild.getString("description")

                books.add(book)
            }
        }

        myAdapter.notifyDataSetChanged()

        // Passes this fragment as the callback, so each finished image arrives in imageLoaded with
        // its row position.
        BookUtils.loadImage(activity, books, this)

        loadingBar.hide()
    }

    /**
     * Posts to the UI thread so the callback can arrive from any thread, and does nothing once the
     * activity is finishing.
     */
    override fun imageLoaded(position: Int) {
        if (!activity.isFinishing) {
            activity.runOnUiThread { myAdapter.notifyItemChanged(position) }
        }
    }

    private inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                    LayoutInflater.from(activity).inflate(R.layout.list_home, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val book = books[position]
            holder.textView.text = book.name

            // Thumbnails are looked up by book id. Until one exists, the placeholder is shown, and
            // a later imageLoaded for this position rebinds the row with the bitmap.
            val bookThumbImage = BookUtils.getBookThumbImage(book.id)
            if (bookThumbImage == null) {
                holder.imageView.setImageResource(R.drawable.ic_image_placeholder)
            } else {
                holder.imageView.setImageBitmap(bookThumbImage)
            }

            holder.itemView.setOnClickListener {
                // The position is read at click time, not captured at bind time, because rows can
                // move or be removed after binding; NO_POSITION means the row is no longer in the
                // adapter.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                val intent = Intent(activity, ViewActivity::class.java)
                intent.putExtra("book", books[holder.adapterPosition])
                startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            return books.size
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var textView: TextView = itemView.findViewById(R.id.textView)
            var imageView: ImageView = itemView.findViewById(R.id.imageView)
        }
    }

    companion object {

        /**
         * Lets Java callers write MagazinesFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance(): MagazinesFragment {
            return MagazinesFragment()
        }
    }
}
