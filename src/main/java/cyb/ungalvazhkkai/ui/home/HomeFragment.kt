/*
 * Shows the daily horoscope as rendered HTML, drawing on a JSON copy kept in the app's files
 * directory and on a network fetch. onCreateView shows a loading bar, and if the saved copy can be
 * read and was modified today, it renders that copy at once. When a copy was read, a coroutine
 * then fetches the latest version and renders it, falling back to the saved copy if the fetch
 * fails. With no saved file, a failed fetch shows a toast instead. updateUI pulls content.rendered
 * out of the JSON, renders it and hides the loading bar.
 */
package cyb.ungalvazhkkai.ui.home

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cyb.ungalvazhkkai.R
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.FileUtils
import cyb.ungalvazhkkai.utils.Log
import cyb.ungalvazhkkai.utils.RequestUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class HomeFragment : Fragment() {

    private lateinit var loadingBar: ContentLoadingProgressBar
    private lateinit var txt_content: TextView
    /**
     * Assigned from requireActivity in onCreateView, so it can be used only after the view has
     * been created.
     */
    private lateinit var activity: Activity
    internal val TAG = "HomeFragment"
    private lateinit var localHomeFile: File

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        activity = requireActivity()

        val root = inflater.inflate(R.layout.fragment_home, container, false)
        loadingBar = root.findViewById(R.id.loadingbar)
        txt_content = root.findViewById(R.id.txt_content)

        // The saved horoscope is read from a fixed file name in the app's private files directory.
        localHomeFile = File(activity.filesDir, "daily_horoscope.json")
        loadingBar.show()

        AdsUtils.showAds(activity, root.findViewById(R.id.adView))

        val requestUtils = RequestUtils(activity)

        if (localHomeFile.exists()) {
            val localDailyHoroscope = FileUtils.loadJSONObjectFromFile(localHomeFile)

            if(localDailyHoroscope != null) {
                // getString throws if modified_gmt is absent. The raw string is kept so it can be
                // compared with the fetched copy's value.
                val lastModifiedTime = localDailyHoroscope.getString("modified_gmt")
                val lastModified: Calendar = Calendar.getInstance()
                // The stored timestamp has no zone, so " GMT" is appended for the z in the pattern
                // to read, which makes it parse as UTC rather than local time. Unparseable text
                // makes parse throw ParseException.
                lastModified.time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z", Locale.getDefault()).parse("$lastModifiedTime GMT")!!

                // Start of the current day
                val today = Calendar.getInstance()
                today.set(Calendar.HOUR_OF_DAY, 0)
                today.set(Calendar.MINUTE, 0)
                today.set(Calendar.SECOND, 0)
                today.set(Calendar.MILLISECOND, 0)

                Log.d(TAG, "Last Modified Time $lastModifiedTime : ${lastModified.timeInMillis}")
                Log.d(TAG, "Today Time ${today.timeInMillis}")

                // A copy modified at or after local midnight counts as today's and is shown at
                // once. Older copies are shown only if the fetch below fails.
                if(lastModified.timeInMillis >= today.timeInMillis) {
                    Log.d(TAG, "Local already has today's horoscope... But still will be validated")
                    updateUI(localDailyHoroscope)
                }

                // The fetch runs even when a current copy is already on screen, so the text may be
                // replaced when it returns. lifecycleScope cancels the coroutine if the fragment
                // is destroyed.
                lifecycleScope.launch {
                    val internetDailyHoroscope = requestUtils.loadDailyHoroscope()

                    if(internetDailyHoroscope != null) {
                        // Both branches render the fetched copy, and the comparison changes only
                        // the log message.
                        if (lastModifiedTime != internetDailyHoroscope.getString("modified_gmt")) {
                            Log.d(TAG, "Local Daily Horoscope is invalid and UI updated with latest.")
                            updateUI(internetDailyHoroscope)
                        } else {
                            Log.d(TAG, "Both Local & Internet has same Horoscope")
                            updateUI(internetDailyHoroscope)
                        }
                    } else {
                        Log.d(TAG, "Failed to Refresh Daily Horoscope from internet. Loading with local cache.")
                        // The saved copy is shown here even when it is older than today, so the
                        // loading bar still hides.
                        updateUI(localDailyHoroscope)
                    }
                }


            } else {
                // If the cache cannot be read, the horoscope is loaded from the network.
                Log.d(TAG, "Failed to load from Storage")
                lifecycleScope.launch { requestUtils.loadDailyHoroscope()?.let { updateUI(it) } }
            }

        } else {

            lifecycleScope.launch {
                val internetDailyHoroscope = requestUtils.loadDailyHoroscope()

                if(internetDailyHoroscope != null) {
                    updateUI(internetDailyHoroscope)
                } else {
                    Toast.makeText(
                        context,
                        "Failed to load Horoscope from internet. Make sure internet is working fine and Try again",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        return root
    }

    /**
     * Expects a content object holding a rendered HTML string; a missing key throws JSONException.
     * The loading bar stays visible until a copy reaches this method.
     */
    internal fun updateUI(jsonObject: JSONObject) {
        val content = jsonObject.getJSONObject("content").getString("rendered")
        // FROM_HTML_OPTION_USE_CSS_COLORS maps CSS color names in style attributes to their CSS
        // values.
        txt_content.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS)
        loadingBar.hide()
    }
}
