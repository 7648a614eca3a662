/*
 * Runs as a WorkManager background job that checks three content types: the daily horoscope,
 * articles and magazines. For each type whose preference switch is on, it compares a cached JSON
 * file in the app's files directory with fresh data fetched through RequestUtils, and posts a
 * notification for anything new. Each check loads its cache first and returns quietly if the file
 * is missing or unreadable, so a type is never notified before the app has saved its cache once.
 * Posts and magazines are compared by id, while the horoscope is compared by its modified_gmt
 * string. Every notification opens SplashActivity with isFromNotification and a notificationType
 * of 1 (horoscope), 2 (magazine) or 3 (article).
 */
package cyb.ungalvazhkkai.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cyb.ungalvazhkkai.R
import cyb.ungalvazhkkai.SplashActivity
import cyb.ungalvazhkkai.model.Category
import cyb.ungalvazhkkai.objects.RequestObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    val TAG: String = "NotificationWorker"
    /**
     * Fixed id with no tag, so each new horoscope notification replaces the previous one instead
     * of stacking.
     */
    val DAILY_HOROSCOPE_NOTIFY_ID = 1

    /**
     * Checks run one after another in this order, each suspending until it finishes. Nothing here
     * catches exceptions, so a JSON or parse error in one check ends doWork before the later
     * checks run.
     */
    override suspend fun doWork(): Result {
        Log.d(TAG, "Running Inside the Notification Worker")
        // Every switch defaults to false, so a check runs only after its key has been set to true
        // in the default preferences.
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        //Check Daily Horoscope
        if (prefs.getBoolean("notify_daily_horoscope", false)) {
            checkDailyHoroscope()
        } else {
            Log.d(TAG, "Notification Not Enabled for Daily Horoscope")
        }

        //Check for Articles
        if (prefs.getBoolean("notify_article", false)) {
            checkPosts()
        } else {
            Log.d(TAG, "Notification Not Enabled for Articles")
        }

        //Check for Magazine
        if (prefs.getBoolean("notify_monthly_magazine", false)) {
            checkMagazine()
        } else {
            Log.d(TAG, "Notification Not Enabled for Magazine")
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }

    /**
     * Notifies every server post whose id is missing from the cached post list, using the cached
     * category ids to build the request.
     */
    private suspend fun checkPosts(){
        val utils = RequestUtils(applicationContext)
        val fileName = "post.json"
        val categoryFileName = "categories.json"
        val responseObject: RequestObject

        val categoryFile: File = File(applicationContext.filesDir, categoryFileName)
        if (!categoryFile.exists()) {
            Log.d(TAG, "No Categories Cache.")
            return
        }
        // Stored in the shared Utils.categoryJSONArray, so this check also replaces whatever other
        // code last put there.
        Utils.categoryJSONArray = FileUtils.loadJSONArrayFromFile(categoryFile)
        if (Utils.categoryJSONArray == null) {
            Log.e(TAG, "Failed to load Categories from storage.")
            return
        }

        // Becomes a comma-separated id list with a trailing comma; for example, ids 5 and 9 give
        // "5,9,".
        val idsParam = StringBuilder()
        var i=0
        var category: Category
        val len = Utils.categoryJSONArray!!.length()
        // The length guard keeps the do-while from calling getJSONObject(0) on an empty array,
        // which would throw.
        if (len > 0){
            do{
                // Only the id of each Category goes into the request; the name is read but not
                // used afterwards.
                category = Category()
                category.id = Utils.categoryJSONArray!!.getJSONObject(i).getString("id")
                category.name = Utils.categoryJSONArray!!.getJSONObject(i).getString("name")
                idsParam.append(category.id).append(",")
                i++
            }while (i < len ) // end for
        }

        //Load from cache
        val postFile: File = File(applicationContext.filesDir, fileName)
        if (!postFile.exists()) {
            return
        }
        val loadedPostJSONArray = FileUtils.loadJSONArrayFromFile(postFile) ?: run {
            Log.e(TAG, "Failed to load Post from storage.")
            return
        }
        Log.d(TAG,"Loaded Post from Local")

        // Ids of posts the app has already cached; only posts missing from this list are treated
        // as new.
        val cachePostIdList = ArrayList<String>()

        var j=0
        var length = loadedPostJSONArray.length()
        if (length > 0){
            do{
                cachePostIdList.add(loadedPostJSONArray.getJSONObject(j).getString("id"))
                j++
            }while (j < length ) // end for
        }

        // When the response is flagged as coming from cache, no fresh data came back and no
        // notification is posted.
        responseObject = utils.loadPost(idsParam)

        if (!responseObject.isFromCache){
            var k = 0
            //Iterate items
            val items = responseObject.jsonArray ?: return
            length = items.length()
            if (length > 0){
                do{
                    // Matching is by exact id string, so a post whose id is already cached is
                    // skipped even if its content changed.
                    if(!cachePostIdList.contains(items.getJSONObject(k).getString("id"))){
                        var post = items.getJSONObject(k)
                        val postId = post.getString("id") //Post ID
                        val postTitle = post.getJSONObject("title").getString("rendered") //Post title

                        val notifyPostIntent = Intent(applicationContext, SplashActivity::class.java)
                        // These flags clear any existing task, so tapping starts the app from
                        // SplashActivity on a fresh task.
                        notifyPostIntent.flags =Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        notifyPostIntent.putExtra("isFromNotification", true)
                        notifyPostIntent.putExtra("notificationType", 3)
                        // Every post uses request code 3 and an equal intent, so they all share
                        // one PendingIntent and no post id reaches the activity.
                        val notifyPendingIntent = PendingIntent.getActivity(applicationContext, 3, notifyPostIntent, 0)

                        val builder = NotificationCompat.Builder(applicationContext, "article")
                            .setSmallIcon(R.drawable.logo)
                            .setContentTitle(postTitle)
                            .setContentText(applicationContext.getString(R.string.tamil_app_name))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(notifyPendingIntent)
                            .setAutoCancel(true)

                        // Because tag and id are fixed per post, running again before the cache
                        // refreshes replaces the same notification rather than adding a duplicate.
                        // The toInt call throws NumberFormatException on a non-numeric id.
                        with(NotificationManagerCompat.from(applicationContext)) {
                            // notificationId is a unique int for each notification that you must define
                            // Tagged by kind, so a post and a book with the same id don't replace each other
                            notify("article", postId.toInt(), builder.build())
                        }
                    }
                    // The index advances whether or not the post was new, so every item is visited
                    // once.
                    k++
                }while (k < length ) // ende for
            }

        }

    }//end checkPosts

    /**
     * Notifies every book in the server's books array whose id is missing from the cached
     * magazines.json, tagged "magazine".
     */
    private suspend fun checkMagazine(){
        val utils = RequestUtils(applicationContext)
        val fileName = "magazines.json"
        var responseObject: RequestObject
        var jsonObject: JSONObject?
        //Load from Cache
        val magazineFile: File = File(applicationContext.filesDir, fileName)
        if (!magazineFile.exists()) {
            return
        }

        val loadedJSONObject = FileUtils.loadJSONObjectFromFile(magazineFile) ?: return

        // getJSONArray throws if the cached object has no books key, and that error is not caught
        // here.
        val cacheBooksArray: JSONArray = loadedJSONObject.getJSONArray("books")
        val idArray = ArrayList<String>()
        var i = 0
        var length = cacheBooksArray.length()
        if (length > 0){
            do{
                idArray.add(cacheBooksArray.getJSONObject(i).getString("id"))
                i++
            }while (i < length ) // ende for
        }

        //Load latest...
        responseObject = utils.loadMagazine()


        // As with posts, a response flagged as from cache produces no notifications.
        if (!responseObject.isFromCache){
            Log.d(TAG, "Local Magazine Cache is invalid so some new magazine is there to notify")

            //Check each one with Id
            var j = 0
            //Iterate items
            jsonObject =  responseObject.jsonObject
            // The non-null assertion throws a NullPointerException if a fresh response carries no
            // JSON object.
            val response = jsonObject!!.getJSONArray("books")
            length = response.length()
            if (length > 0){
                do{
                    var book = response.getJSONObject(j)
                    if(!idArray.contains(book.getString("id"))){
                        val bookId = book.getString("id") //ID
                        // The book's tamil_name becomes the notification title.
                        val bookName = book.getString("tamil_name") //Name

                        val notifyMagazineIntent = Intent(applicationContext, SplashActivity::class.java)
                        notifyMagazineIntent.flags =Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        notifyMagazineIntent.putExtra("isFromNotification", true)
                        notifyMagazineIntent.putExtra("notificationType", 2)
                        // Request code 2 keeps the magazine PendingIntent separate from the ones
                        // for posts (3) and the horoscope (1).
                        val notifyPendingIntent = PendingIntent.getActivity(applicationContext, 2, notifyMagazineIntent, 0)

                        val builder = NotificationCompat.Builder(applicationContext, "magazine")
                            .setSmallIcon(R.drawable.logo)
                            .setContentTitle(bookName)
                            .setContentText(applicationContext.getString(R.string.tamil_app_name))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(notifyPendingIntent)
                            .setAutoCancel(true)

                        with(NotificationManagerCompat.from(applicationContext)) {
                            // notificationId is a unique int for each notification that you must define
                            notify("magazine", bookId.toInt(), builder.build())
                        }

                    }
                    j++
                }while (j < length ) // ende for
            }

        }

    }

    /**
     * Notifies once when the cached horoscope is from before today and the server's modified_gmt
     * differs from the cached one.
     */
    private suspend fun checkDailyHoroscope(){
        Log.d(TAG, "Validating Daily Horoscope for Notification")
        val utils = RequestUtils(applicationContext)
        val fileName = "daily_horoscope.json"
        val dailyHoroscopeFile: File = File(applicationContext.filesDir, fileName)
        if (!dailyHoroscopeFile.exists()) {
            return
        }
        val loadedJSONObject = FileUtils.loadJSONObjectFromFile(dailyHoroscopeFile) ?: return
        val cacheModifiedGmt: String = loadedJSONObject.getString("modified_gmt")
        //Convert to local time and compare with the current day
        val cal: Calendar = Calendar.getInstance()
        // " GMT" is appended to modified_gmt so the z pattern reads it as UTC. The parsed instant
        // is then compared against local time.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z", Locale.getDefault())
        var date = sdf.parse(cacheModifiedGmt + " " + "GMT")
        cal.time = date!!

        val todayCal: Calendar = Calendar.getInstance()
        // Sets todayCal to local midnight today, the cut-off for deciding whether the cache is
        // current.
        todayCal[Calendar.HOUR_OF_DAY] = 0
        todayCal[Calendar.MINUTE] = 0
        todayCal[Calendar.SECOND] = 0
        todayCal[Calendar.MILLISECOND] = 0

        Log.d(TAG, "Last Modified Time " + cacheModifiedGmt + " : " + cal.timeInMillis)
        Log.d(TAG, "Today Time " + todayCal.timeInMillis)

        // If the cache was modified at or after local midnight, no notification is sent. For
        // example, with the device at UTC+5:30, a cache modified at 20:00 GMT the previous day
        // falls at 01:30 local time today, so it counts as current.
        if(cal.timeInMillis >= todayCal.timeInMillis) {
            //Already we have today's date
            Log.d(TAG,"Local already has today's horoscope... So No need to send notification.")
            return
        }

        // A null server result ends the check without a notification.
        val resultObj: JSONObject? = utils.loadDailyHoroscope() //Server response JSONObject
        if(resultObj != null) {

            //Comparing
            val serverModifiedGmt = resultObj.getString("modified_gmt") //Server Modified GMT
            // This is plain string inequality, so any differing server timestamp triggers the
            // notification, even an older one.
            if (cacheModifiedGmt != serverModifiedGmt) {
                Log.d(TAG, "Local Daily Horoscope is invalid.")

                //Notification
                val now: Calendar = Calendar.getInstance()
                val notifyHoroscopeIntent = Intent(applicationContext, SplashActivity::class.java)
                notifyHoroscopeIntent.putExtra("isFromNotification", true)
                notifyHoroscopeIntent.putExtra("notificationType", 1)
                notifyHoroscopeIntent.flags =Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val notifyPendingIntent = PendingIntent.getActivity(applicationContext, 1, notifyHoroscopeIntent, 0)
                val builder = NotificationCompat.Builder(applicationContext, "daily_horoscope")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("இன்றைய சிறப்புகள் & ராசி பலன்கள்" + " - " + now[Calendar.DAY_OF_MONTH] + "/" + (now[Calendar.MONTH] + 1) + "/" + now[Calendar.YEAR])
                    .setContentText(applicationContext.getString(R.string.app_name))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(notifyPendingIntent)
                    .setAutoCancel(true)

                with(NotificationManagerCompat.from(applicationContext)) {
                    // notificationId is a unique int for each notification that you must define
                    notify(DAILY_HOROSCOPE_NOTIFY_ID, builder.build())
                }

            }
        }
    }

}//end NotificationWorker class
