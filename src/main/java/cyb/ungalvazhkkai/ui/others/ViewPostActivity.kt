/*
 * Shows one post fetched over the network by the id passed in the launching intent, with the post
 * name as the screen title. onCreate checks the extras, fills the fields and logs an analytics
 * event, then calls load. load queues a JSON request; on success that request queues a second
 * request for the featured image. Both requests share the queue field, which onDestroy stops. The
 * options menu reads the same extras to build the share text.
 */
package cyb.ungalvazhkkai.ui.others

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.widget.ContentLoadingProgressBar
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.analytics.FirebaseAnalytics
import cyb.ungalvazhkkai.R
import cyb.ungalvazhkkai.SettingsActivity
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.Log
import cyb.ungalvazhkkai.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class ViewPostActivity : AppCompatActivity() {
    private val TAG = "ViewPostActivity"
    /**
     * Set in onCreate and read again by the share menu item to get the post name.
     */
    private lateinit var intentData: Bundle
    private lateinit var loadingBar: ContentLoadingProgressBar
    private lateinit var txt_content: TextView
    private lateinit var image: ImageView
    private lateinit var id: String
    /**
     * Created by load and kept so the image request can join it and onDestroy can stop it.
     */
    private lateinit var queue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.disableScreenCapture(this.window)
        setContentView(R.layout.activity_view_post)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Returning right after finish keeps the rest of onCreate from running when there is no id
        // or name to read.
        if (intent.extras == null) {
            finish()
            return
        }
        intentData = intent.extras!!
        // The id goes both into the request URL and into the analytics event.
        id = intentData.getString("id", "127")
        title = intentData.getString("name", getString(R.string.tamil_app_name))

        loadingBar = findViewById(R.id.loadingbar)
        txt_content = findViewById(R.id.txt_content)
        image = findViewById(R.id.imageView)

        // Records that this post was opened, with its id and name as the item fields.
        val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_NAME,
            intentData.getString("name", getString(R.string.app_name))
        )
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

        // load only queues the request, so the ad setup below runs without waiting for the post.
        load()
        AdsUtils.showAds(this, findViewById(R.id.adView))
    }

    private fun load() {
        loadingBar.show()
        // A new queue is made on each call to load.
        queue = Volley.newRequestQueue(this)
        Log.d(TAG, "Loading post...")
        // The _fields filter limits the reply to id, modified_gmt and content, and _embed adds
        // featured media data under _embedded.
        val url =
            "https://www.news-portal.example/wp-json/wp/v2/posts/$id?_embed=wp:featuredmedia&_fields=id,modified_gmt,content"
        // Volley delivers both listeners on the main thread, which is why they set views directly.
        val jsonRequest = JsonObjectRequest(Request.Method.GET,
            url,
            null,
            { response: JSONObject? ->
                if (response != null) {
                    // The post body arrives as HTML under content.rendered and is turned into
                    // styled text, keeping CSS colors.
                    txt_content.text =
                        HtmlCompat.fromHtml(
                            response.getJSONObject("content").getString("rendered"),
                            HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS
                        )
                    // Fetch the featured image when the post embeds one
                    if (response.has("_embedded")) {
                        // Catches a missing wp:featuredmedia array, an empty array or a missing
                        // source_url, so the text still shows without an image.
                        try {
                            // With 0 as both maximum width and maximum height, Volley decodes the
                            // image at full size.
                            queue.add(
                                ImageRequest(response.getJSONObject("_embedded")
                                    .getJSONArray("wp:featuredmedia").getJSONObject(0).getString("source_url"),
                                    { bitmap: Bitmap? ->
                                        image.setImageBitmap(bitmap)
                                        // Once the bitmap is set, the background is no longer
                                        // needed behind it.
                                        image.background = null
                                    }, 0, 0, ImageView.ScaleType.MATRIX, null, { error ->
                                        error.printStackTrace()
                                    }))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                // The bar is hidden as soon as the text is set, so the image may appear later.
                loadingBar.hide()
            },
            { error: VolleyError? ->
                loadingBar.hide()
                Log.e(TAG, "Loading Post failed!!")
                error?.printStackTrace()
            })
        // Nothing is shown until this request returns to one of the two listeners.
        queue.add(jsonRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The queue's threads end with the screen.
        if (::queue.isInitialized) queue.stop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.common_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes this screen.
            android.R.id.home -> finish()
            // Shares text built from the post name, falling back to the app name when the extras
            // have no name.
            R.id.action_share -> Utils.share(
                this,
                getString(R.string.share_article_magazine, intentData.getString("name", getString(R.string.app_name)))
            )
            R.id.action_settings -> startActivity(
                Intent(
                    this,
                    SettingsActivity::class.java
                )
            )
        }
        return super.onOptionsItemSelected(item)
    }
}
