/*
 * Process-wide helpers: a shared category array, a block on screenshots, a connectivity check and
 * a plain-text share through the system chooser; only the category array holds state between
 * calls.
 */
package cyb.ungalvazhkkai.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.Window
import android.view.WindowManager
import org.json.JSONArray

object Utils {
    /**
     * The categories last loaded from storage, shared by Home, the articles tab and the worker.
     */
    var categoryJSONArray: JSONArray? = null

    fun disableScreenCapture(window: Window) {
        // Passing FLAG_SECURE as both value and mask sets that one bit and leaves every other
        // window flag as it was.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun checkIfInternet(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as offline, and so does a network that exists but is not
        // connected.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun share(activity: Activity, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // A null title lets the chooser use the system's default heading; ScreensTest reads the
        // text back from the chooser's EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
