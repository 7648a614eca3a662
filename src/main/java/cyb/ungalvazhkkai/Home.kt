/*
 * Hosts the app's bottom-navigation screen. onCreate wires the three tabs to the navigation
 * controller and switches to a tab when started with a notificationType extra, logging that open
 * to Firebase Analytics. It then warns and closes when there is no internet, starts category
 * loading in a coroutine, and enqueues the periodic notification worker if no work with its tag
 * exists. From the options menu, settings open after the shared interstitial ad from AdsUtils is
 * dismissed or fails to show, or directly when no ad is loaded, and a share action sends a fixed
 * string.
 */
package cyb.ungalvazhkkai

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.analytics.FirebaseAnalytics
import cyb.ungalvazhkkai.interfaces.AdLoadedCallback
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.Log
import cyb.ungalvazhkkai.utils.NotificationWorker
import cyb.ungalvazhkkai.utils.RequestUtils
import cyb.ungalvazhkkai.utils.Utils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Implements AdLoadedCallback, but the override below does nothing with the status it receives.
 */
class Home : AppCompatActivity(), AdLoadedCallback {

    private val TAG = "Home"
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.disableScreenCapture(window)
        setContentView(R.layout.activity_home)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications
            )
        )
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // If application is opened from a notification
        val extras = intent.extras
        // A missing or zero notificationType means a normal launch. Values 1, 2 and 3 pick the
        // home, dashboard and notifications tabs. Any other non-zero value keeps the default tab
        // but is still logged as a select_content event.
        if (extras != null && extras.getInt("notificationType", 0) != 0) {
            Log.d(TAG, "Opened from Notification: " + extras.getInt("notificationType", 0))
            val notificationType = extras.getInt("notificationType", 0)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_notification")
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, notificationType.toString())
            when (notificationType) {
                // Setting selectedItemId goes through the listener that setupWithNavController
                // installed, so this only navigates because it runs after that setup.
                1 -> navView.selectedItemId = R.id.navigation_home
                2 -> navView.selectedItemId = R.id.navigation_dashboard
                3 -> navView.selectedItemId = R.id.navigation_notifications
            }
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        }

        val context: Context = this
        // Checking if it has internet connection
        if (!Utils.checkIfInternet(context)) {
            // Internet connection not available
            val alertDialog = AlertDialog.Builder(context).create()
            // Setting Dialog Title
            alertDialog.setTitle("No Internet")
            // Setting Dialog Message
            alertDialog.setMessage("Sorry, This application will not work without Internet connection.Turn on Internet and Try again!")
            // Setting Close Button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close") { dialog, _ ->
                // Close the activity
                dialog.dismiss()
                finish()
            }
            // With cancel disabled, Close is the only way to leave the dialog, and it finishes the
            // activity. show() returns at once, so the rest of onCreate still runs without a
            // connection.
            alertDialog.setCancelable(false)
            alertDialog.show()
        }

        val requestUtils = RequestUtils(context)
        // lifecycleScope ties the loadCategories call to this activity, so the coroutine is
        // cancelled when the activity is destroyed.
        lifecycleScope.launch {
            requestUtils.loadCategories()
        }

        val workTag = "notificationworker"
        val workManager: WorkManager = WorkManager.getInstance(context)
        val statuses: ListenableFuture<List<WorkInfo>> =
            workManager.getWorkInfosByTag(workTag)

        // get() waits on the calling thread until WorkManager returns the tagged work list, so the
        // check below sees the actual result.
        val workInfoList = statuses.get()

        // Only an empty list enqueues new work. Any WorkInfo with this tag, whatever its state,
        // counts as existing, and nothing is added.
        if (workInfoList.size == 0) {
            Log.d(TAG, "Notification Worker is not running. Restarting...")
            // With this constraint, the worker runs only while the device has a network
            // connection.
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Runs every 2 hours, first run after one minute
            val notificationWorker = PeriodicWorkRequest
                .Builder(
                    NotificationWorker::class.java, 2, TimeUnit.HOURS
                ).setInitialDelay(1, TimeUnit.MINUTES).setConstraints(constraints)
                .addTag(workTag)
                .build()
            workManager.enqueue(notificationWorker)
        }

        for (workInfo in workInfoList) {
            Log.d(TAG, "WorkInfo: " + workInfo.id)
            Log.d(TAG, "WorkInfo State: " + workInfo.state)
        }
    }

    override fun onAdLoaded(status: Boolean) {

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.common_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                // When an ad is loaded, settings open only from one of the two callbacks below,
                // after the ad closes or fails to show.
                if (AdsUtils.isInterstitialAdLoaded) {
                    AdsUtils.interstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d(TAG, "Ad was dismissed.")
                                startActivity(
                                    Intent(
                                        this@Home,
                                        SettingsActivity::class.java
                                    )
                                )
                                // Requests a fresh interstitial so one can be ready the next time
                                // settings is chosen.
                                AdsUtils.loadInterstitialAd(this@Home)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when ad fails to show.
                                Log.d(TAG, "Ad failed to show.")
                                startActivity(
                                    Intent(
                                        this@Home,
                                        SettingsActivity::class.java
                                    )
                                )
                                AdsUtils.loadInterstitialAd(this@Home)
                            }
                        }

                    AdsUtils.interstitialAd?.show(this)
                } else {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
            R.id.action_share -> {
                Utils.share(this, getString(R.string.share_common))
            }
        }
        // Handled items still fall through to the superclass, so the return value is whatever the
        // default handling gives.
        return super.onOptionsItemSelected(item)
    }
}
