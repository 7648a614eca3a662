/*
 * Loads banner and interstitial ads. Because these helpers live in a singleton object, their state
 * is shared by every caller. showAds sizes and places a banner. setupInterstitialAd and
 * loadInterstitialAd call each other to load an interstitial, with a failure counter limiting the
 * retries.
 */
package cyb.ungalvazhkkai.utils

import android.app.Activity
import android.util.DisplayMetrics
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import cyb.ungalvazhkkai.R
import kotlin.concurrent.thread

object AdsUtils {
    const val TAG = "AdsUtils"
    var interstitialAd: InterstitialAd? = null
    var isInterstitialAdLoaded = false
    /**
     * Counts failed interstitial loads in a row; a successful load resets it to 0.
     */
    var interstitialAdFailureCount = 0

    var rewardedAdFailedToLoad = false
    var rewardedAdLoaded = false

    /**
     * Turns the screen width into dp for an adaptive banner; for example, 1080 px at density 2.75
     * gives 392 dp.
     */
    private fun getAdSize(activity: Activity): AdSize {
        val display = activity.windowManager.defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    private fun getAdRequest(): AdRequest = AdRequest.Builder().build()

    /**
     * Each call builds a new AdView and adds it to the container.
     */
    fun showAds(activity: Activity, adViewContainer: FrameLayout) {
        val adRequest = getAdRequest()
        val adView = AdView(activity)
        adView.adUnitId = activity.getString(R.string.banner_ad_unit_id)
        adView.setAdSize(getAdSize(activity))
        adViewContainer.addView(adView)
        adView.loadAd(adRequest)
    }

    fun setupInterstitialAd(activity: Activity) {
        InterstitialAd.load(activity,
            activity.getString(R.string.interstitial_ad_unit_id),
            getAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    // The loaded ad is kept here together with a ready flag for callers to check.
                    interstitialAd = ad
                    isInterstitialAdLoaded = true
                    interstitialAdFailureCount = 0
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, loadAdError.message)
                    super.onAdFailedToLoad(loadAdError)
                    // Trace: the first failure makes the count 1, and a retry is scheduled. The
                    // sixth failure makes it 6; the retry is still scheduled, but the delayed
                    // check 6 < 6 fails. This gives six load attempts in all, counting the first.
                    interstitialAdFailureCount += 1

                    if (interstitialAdFailureCount <= 6) {
                        loadInterstitialAd(activity)
                    }
                }
            })
    }

    fun loadInterstitialAd(activity: Activity) {
        // Clears the old ad before the delay, so during the wait no ad is reported as loaded.
        interstitialAd = null
        isInterstitialAdLoaded = false

        // The 6-second wait runs on its own thread so the UI thread is not blocked; the load
        // itself is then posted back to the UI thread.
        thread(start = true) {
            Thread.sleep(6 * 1000L/*milli_seconds*/)
            Log.d("cyb", "Loading new Ads...")
            if (interstitialAdFailureCount < 6) {
                activity.runOnUiThread {
                    setupInterstitialAd(activity)
                }
            }
        }
    }
}
