/*
 * Launch screen that makes sure an anonymous Firebase user exists before any setup runs. A failed
 * sign-in shows a toast and closes the app. Setup turns on three notification preferences and
 * removes every DownloadManager entry on the first run. It also creates three notification
 * channels on Android O and later when none exist, and configures ads and file paths. It then
 * waits 2.5 seconds on a background thread before opening Home, passing notificationType along
 * when the launch came from a notification.
 */
package cyb.ungalvazhkkai

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.auth.FirebaseAuth
import cyb.ungalvazhkkai.utils.AdsUtils
import cyb.ungalvazhkkai.utils.FileUtils
import cyb.ungalvazhkkai.utils.Log
import java.util.Locale
import kotlin.concurrent.thread

class SplashActivity : AppCompatActivity() {

    val TAG = "SplashActivity"
    private lateinit var mAuth: FirebaseAuth
    /**
     * Set in onDestroy and cleared in onResume. The delayed launch reads it so Home is not started
     * from a destroyed splash.
     */
    private var isActivityDestroyed = false
    private var isFromNotification = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Signing anonymously
        mAuth = FirebaseAuth.getInstance()
        // setup runs in exactly one way: right away for an existing user, or from the success
        // listener after sign-in.
        if (mAuth.currentUser == null) {
            mAuth.signInAnonymously().addOnSuccessListener {
                Log.d(TAG, "signInAnonymously -> success")
                setup()
            }.addOnFailureListener { _ ->
                Log.d(TAG, "Log In failed")
                Toast.makeText(
                    this,
                    "Anonymous Sign In Failed. Check your internet connection and open again.",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        } else {
            setup()
        }
    }

    private fun setup() {

        // if first time
        val prefs = getSharedPreferences("cybapps", MODE_PRIVATE)
        // The first-run marker is written only at the end of this block. If anything before it
        // fails, the whole block runs again on the next launch.
        if (!prefs.contains("is_first_time")) {
            Log.d(TAG, "Setting Notification to ON")
            // Setting Notification to ON
            val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = sp.edit()
            editor.putBoolean("notify_daily_horoscope", true)
            editor.putBoolean("notify_monthly_magazine", true)
            editor.putBoolean("notify_article", true)
            editor.apply()

            Log.d(TAG, "Clearing Download list if any...")
            val downloadManager = this.getSystemService(DOWNLOAD_SERVICE) as DownloadManager

            //get the ids of all downloads, whatever their status
            val req = DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_SUCCESSFUL or DownloadManager.STATUS_FAILED
            )
            // The status flags are OR-ed together, so the query lists downloads in every state and
            // all of them are removed.
            val cursor = downloadManager.query(req)

            //remove them manually
            if (cursor.moveToFirst()) {
                // moveToFirst returns false on an empty cursor, which skips the do-while loop
                // entirely.
                do {
                    val downloadId =
                        cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                    Log.d(TAG, "Clearing downloads: $downloadId")
                    downloadManager.remove(downloadId)
                } while (cursor.moveToNext())
            }
            cursor.close()
            prefs.edit().putBoolean("is_first_time", false).apply()
        }

        // Creating Notification Channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val existingChannels = notificationManager.notificationChannels
            // Channels are created only when the app has none at all. If even one exists, none of
            // the three is added.
            if (existingChannels.size <= 0) {
                val channels = arrayListOf("Daily Horoscope", "Magazine", "Article")
                for (name in channels) {
                    val descript = "You will get notified when new $name is available"
                    // For example, "Daily Horoscope" gives the id "daily_horoscope" and "Magazine"
                    // gives "magazine".
                    val channelId = name.lowercase(Locale.getDefault()).replace(" ", "_")
                    val importance = NotificationManager.IMPORTANCE_DEFAULT

                    //create the channel
                    val channel = NotificationChannel(channelId, name, importance)
                    channel.description = descript

                    //register the channel
                    notificationManager.createNotificationChannel(channel)
                }
            } else {
                Log.d(TAG, "Notification Channel created already")
            }
        }

        // Google Ads Setup
        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("EC3B16229571BA3AFCC8267B84BD11D7")).build()
        // The request configuration is set before the interstitial is set up, so that ad request
        // uses it.
        MobileAds.setRequestConfiguration(requestConfiguration)
        AdsUtils.setupInterstitialAd(this@SplashActivity)

        // These shared FileUtils paths are filled here, before the delayed launch of Home below.
        FileUtils.imageCacheDir = cacheDir.path
        FileUtils.pdfDir = getExternalFilesDir(null)!!.path

        // If application is opened from a notification
        val extras = intent.extras
        if (extras != null) {
            // Only whether the isFromNotification key is present matters, not its value.
            isFromNotification = extras.containsKey("isFromNotification")
        }

        // Delaying execution for 2.5 seconds
        thread {
            // Sleeping on a separate thread keeps the UI thread free. The launch work then moves
            // back to it through runOnUiThread.
            Thread.sleep(2500)
            // Run UI tasks on the UI thread
            runOnUiThread {
                // If the user left or the activity was destroyed during the wait, Home is not
                // started, but finish() still runs either way.
                if (!this@SplashActivity.isFinishing && !isActivityDestroyed) {
                    val i = Intent(this@SplashActivity, Home::class.java)
                    if (isFromNotification) {
                        // getInt returns 0 for a missing key, and Home treats 0 as a normal
                        // launch.
                        i.putExtra(
                            "notificationType",
                            extras?.getInt("notificationType")
                        )
                    }
                    startActivity(i)
                }
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isActivityDestroyed = true
    }

    override fun onResume() {
        super.onResume()
        isActivityDestroyed = false
    }
}
