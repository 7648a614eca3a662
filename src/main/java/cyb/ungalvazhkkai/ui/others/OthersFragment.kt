/*
 * Shows a grouped list in which each category from Utils.categoryJSONArray becomes a bold header,
 * followed by the posts whose category ids include it, and categories with no posts are left out.
 * onCreateView builds the category list and a comma-joined id string. If a saved post file can be
 * parsed, it draws that file first, then asks RequestUtils for posts and redraws only when the
 * reply is not from cache. updateUI rebuilds posts and items and then refreshes the adapter, which
 * reads items by position. Tapping a post shows a loaded interstitial ad first and opens
 * ViewPostActivity after it closes or fails, or opens it at once when no ad is loaded.
 */
package cyb.ungalvazhkkai.ui.others

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import cyb.ungalvazhkkai.R
import cyb.ungalvazhkkai.model.Category
import cyb.ungalvazhkkai.model.Post
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.FileUtils
import cyb.ungalvazhkkai.utils.Log
import cyb.ungalvazhkkai.utils.RequestUtils
import cyb.ungalvazhkkai.utils.Utils
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray

class OthersFragment : androidx.fragment.app.Fragment() {

    private lateinit var activity: Activity
    private lateinit var myAdapter: MyAdapter
    private lateinit var list: RecyclerView

    /**
     * Both colours are read from theme attributes in onCreateView, before any row is bound;
     * headers use title_color and post rows use normal_color.
     */
    private var title_color: Int = 0
    private var normal_color: Int = 0
    /**
     * Flat list behind the adapter, holding headers and post rows in display order; only updateUI
     * rebuilds it.
     */
    private val items = ArrayList<Item>()

    private val categories = ArrayList<Category>()
    private val posts = ArrayList<Post>()
    /**
     * Every category id followed by a comma, so ids 3 and 7 give "3,7,"; this is the value passed
     * to loadPost.
     */
    private val categoryIds = StringBuilder()
    private lateinit var loadingBar: ContentLoadingProgressBar
    val TAG = "OthersFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_others, container, false)

        activity = requireActivity()

        val typedValue = TypedValue()
        val theme = activity.theme
        // One TypedValue serves both lookups, so each colour is copied out right after its own
        // resolve.
        theme.resolveAttribute(R.attr.others_text_title_color, typedValue, true)
        title_color = typedValue.data
        theme.resolveAttribute(R.attr.others_text_normal_color, typedValue, true)
        normal_color = typedValue.data

        list = view.findViewById(R.id.list)
        myAdapter = MyAdapter()

        list.adapter = myAdapter
        loadingBar = view.findViewById(R.id.loadingbar)

        loadingBar.show()

        list.layoutManager = LinearLayoutManager(activity)
        // When the shared array is null, no list is built and no request is made, and the loading
        // bar stays visible because only updateUI hides it.
        if (Utils.categoryJSONArray != null) {
            // A view made again for the same fragment starts from empty lists.
            categories.clear()
            categoryIds.clear()
            val length = Utils.categoryJSONArray!!.length()
            if (length > 0) {
                for (i in 0 until length) {
                    val category = Category()
                    // apply hands back the same string, so the id is both stored on the category
                    // and appended to categoryIds.
                    category.id = Utils.categoryJSONArray!!.getJSONObject(i).getString("id").apply {
                        categoryIds.append(this).append(",")
                    }
                    category.name = Utils.categoryJSONArray!!.getJSONObject(i).getString("name")

                    categories.add(i,category)

                    Log.d(TAG,category.id+" : "+category.name)
                }
            }

            val localFile = File(activity.filesDir, "post.json")
            if (localFile.exists()) {
                val localData = FileUtils.loadJSONArrayFromFile(localFile)
                if (localData != null) {
                    Log.d(TAG, "Loaded Post from Local")

                    // Saved posts are drawn at once, so the list shows before the network request
                    // finishes.
                    updateUI(localData)

                    lifecycleScope.launch {
                        val response = RequestUtils(activity).loadPost(categoryIds)
                        // A reply marked as from cache leaves the locally drawn list in place;
                        // only a fresh reply redraws it.
                        if (!response.isFromCache) {
                            Log.d(TAG, "Local Post Cache is invalid and UI updated with latest.")
                            response.jsonArray?.let { updateUI(it) }

                        }

                    }

                } else {
                    Log.e(TAG, "Failed to load from storage.")
                    // An existing file that fails to load falls back to the request alone, just
                    // like having no file at all.
                    lifecycleScope.launch { RequestUtils(activity).loadPost(categoryIds).jsonArray?.let { updateUI(it) } }
                }
            } else {
                lifecycleScope.launch {

                    RequestUtils(activity).loadPost(categoryIds).jsonArray?.let { updateUI(it) }

                }
            }
        }



        AdsUtils.showAds(activity,view.findViewById(R.id.adView))

        return view
    }

    /**
     * Parses each post's id, rendered title and category ids, then walks categories in order. Each
     * category gets a header followed by every matching post, so a post can appear under several
     * headers. For categories A(1) and B(2) and posts p(1,2) and q(2), items become [A, p, B, p,
     * q]. With an empty array, every header is removed again and the list ends up empty.
     */
    private fun updateUI(jsonArray: JSONArray) {
        posts.clear()
        items.clear()
        val length = jsonArray.length()
        if (length > 0) {
            for (i in 0 until length) {
                val post = Post()

                post.id = jsonArray.getJSONObject(i).getString("id")
                // The rendered title can contain HTML markup, which the adapter turns into styled
                // text with HtmlCompat.
                post.name = jsonArray.getJSONObject(i).getJSONObject("title").getString("rendered")
                val postCategories: JSONArray = jsonArray.getJSONObject(i).getJSONArray("categories")
                val categoriesLen = postCategories.length()
                if (categoriesLen > 0) {
                    for (j in 0 until categoriesLen) {
                        // Category ids are kept as strings, so the match below compares them as
                        // text against Category.id.
                        post.categories.add(postCategories.getString(j))

                    }

                }

                posts.add(post)

            }
        }


        val categoryLen = categories.size
        if (categoryLen > 0) {
            for (i in 0 until categoryLen) {


                val category = categories[i]
                var item = Item()
                item.id = category.id;
                item.name = category.name;
                item.isCategory = true;

                items.add(item);

                // Stays true until at least one post matches this category.
                var append = true;

                for (post in posts) {
                    if (post.categories.contains(category.id)) {
                        item = Item();
                        item.id = post.id;
                        item.name = post.name;
                        item.isCategory = false;
                        items.add(item);
                        append = false;
                    }

                }
                if (append) {
                    Log.d(TAG, "Empty Category " + category.id + ":" + category.name)
                    // No post matched this category, so the header added last is removed again.
                    items.removeAt(items.lastIndex)
                }


            }
        }

        // The whole list is refreshed, and the bar is hidden after the first draw, whether that
        // draw came from the file or from the network.
        myAdapter.notifyDataSetChanged()
        loadingBar.hide()
    }

    private class Item {
        lateinit var id: String
        lateinit var name: String
        var isCategory = false

        /**
         * Equality looks only at id, so a category and a post that share an id count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other is Item) {
                return id == other.id
            } else {
                return false
            }
        }
    }

    /**
     * Rows are recycled, so each branch sets the typeface, colour, gravity and click listener
     * again; otherwise a reused row would keep the previous item's look and behaviour.
     */
    private inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.list_others, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val item = items[position]

            holder.textView.text = HtmlCompat.fromHtml(item.name, HtmlCompat.FROM_HTML_MODE_COMPACT)

            if (item.isCategory) {
                holder.textView.typeface = Typeface.DEFAULT_BOLD


                holder.textView.setTextColor(title_color)
                holder.textView.gravity = Gravity.START
                // Removes any listener left from a post row that was bound to this holder earlier,
                // so headers do nothing when tapped.
                holder.itemView.setOnClickListener(null)


            } else {
                holder.textView.typeface = Typeface.DEFAULT
                holder.textView.setTextColor(normal_color)
                holder.textView.gravity = Gravity.CENTER


                holder.itemView.setOnClickListener {
                    // adapterPosition is NO_POSITION while the row is being removed or the data
                    // change is not yet laid out, and a tap at that point is ignored.
                    if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    // The position is read at tap time rather than at bind time, so it matches the
                    // current items list.
                    showAdAndOpenPost(holder.adapterPosition)

                }

            }

        }




        override fun getItemCount(): Int {
            return items.size
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var textView: TextView = itemView.findViewById(R.id.textView)

        }
    }


    /**
     * The callback is attached before show, so the post opens only after the ad is dismissed or
     * fails to show, and each path asks for the next ad to load.
     */
    private fun showAdAndOpenPost(position: Int) {
        if (AdsUtils.isInterstitialAdLoaded) {
            AdsUtils.interstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Ad was dismissed.")
                        openPost(position)
                        // Load the next interstitial ad
                        AdsUtils.loadInterstitialAd(activity)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.d(TAG, "Ad failed to show.")
                        openPost(position)
                        // Load the next interstitial ad
                        AdsUtils.loadInterstitialAd(activity)
                    }
                }

            AdsUtils.interstitialAd?.show(activity)
        } else {
            // Ad not ready, proceed to ViewPostActivity immediately
            openPost(position)
        }
    }

    private fun openPost(pos: Int) {
        val intent = Intent(activity, ViewPostActivity::class.java)

        // The clicked row's id and name go to ViewPostActivity as extras under the keys "id" and
        // "name".
        intent.putExtra("id", items[pos].id)
        intent.putExtra("name", items[pos].name)

        startActivity(intent)
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String): OthersFragment {
            val fragment = OthersFragment()

            return fragment
        }
    }
}
