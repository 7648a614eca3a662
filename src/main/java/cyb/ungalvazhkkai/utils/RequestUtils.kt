/*
 * Keeps four data sets in local JSON files under the app's files directory and refreshes each one
 * only when its source has changed. The daily horoscope and the post list come from a WordPress
 * REST site through Volley, while magazines and categories come from Firebase Storage. Each public
 * loader reads its cached file and asks a validator whether it is still current; if not, it
 * downloads again, and the download writes over the same file. Validators and downloaders are
 * suspend functions that wrap callback APIs in suspendCoroutine, so callers must run them in a
 * coroutine. Results reach callers as return values, as a RequestObject flagged with isFromCache,
 * or, for categories, through the shared Utils.categoryJSONArray.
 */
package cyb.ungalvazhkkai.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.storage.FirebaseStorage
import cyb.ungalvazhkkai.objects.RequestObject
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs a Context for its files directory and for creating Volley request queues, and holds no
 * other state between calls.
 */
class RequestUtils (var context: Context){
    val TAG: String = "RequestUtils"

    /**
     * Returns the cached horoscope only after a server check confirms that its modified_gmt is
     * unchanged. A missing file, an unreadable file or a failed check all lead to a fresh
     * download, and null means that download failed too.
     */
    suspend fun loadDailyHoroscope(): JSONObject? {
        val file = File(context.filesDir, "daily_horoscope.json")
        return if (!file.exists()) {
            loadDailyHoroscopeFromInternet(file)
        } else {
            Log.d(TAG, "Validating Daily Horoscope Cache...")
            val cachedJsonObject = FileUtils.loadJSONObjectFromFile(file)
            if (cachedJsonObject != null) {
                // The cache is the raw full response, and that request asks for modified_gmt
                // alongside content, so the key is expected to be present.
                val modifiedGmtString = cachedJsonObject.getString("modified_gmt")
                if (validateDailyHoroscopeCache(modifiedGmtString)) return cachedJsonObject
                else loadDailyHoroscopeFromInternet(file)
            }else{
                // A cache file that cannot be parsed is downloaded again, which overwrites it.
                Log.d(TAG, "Failed to load Daily Horoscope from storage.")
                loadDailyHoroscopeFromInternet(file)
            }
        }
    }

    private suspend fun loadDailyHoroscopeFromInternet(file: File): JSONObject? {
        Log.d(TAG, "Loading Daily Horoscope from internet...")
        // Passing the cache file makes loadUrl write the response text there before it is parsed
        // here.
        val responseString = loadUrl("https://www.horoscope-portal.example/wp-json/wp/v2/pages/127?_fields=modified_gmt,content", file)
        return if (responseString != null){
            JSONObject(responseString)
        } else {
            Log.d(TAG, "Failed to Load Daily Horoscope from internet..")
            null
        }
    }

    // Fetches the url as text; when a file is given the response is also written to it.
    private suspend fun loadUrl(url: String, file: File? = null): String? =
        suspendCoroutine { cont ->
            val que = Volley.newRequestQueue(context)
            // Volley calls these listeners on the main thread, and each path resumes the
            // continuation exactly once, so the suspended caller receives either the text or null.
            val stringRequest = StringRequest(Request.Method.GET, url,
                { response ->
                    // Each call has its own queue, which is stopped once its one request ends.
                    que.stop()
                    // The file is written before resuming, so the cache is already in place when
                    // the caller continues.
                    if (file != null) FileUtils.writeToFile(file, response.toString())
                    cont.resume(response)
                },
                { err ->
                    que.stop()
                    err?.printStackTrace()
                    cont.resume(null)
                    Log.d(TAG, "Failed to Load from internet..")
                }
            )
            que.add(stringRequest)
        }

    /**
     * Fetches only modified_gmt and compares it as an exact string. Unlike the Firebase checks, a
     * failed request returns false here, so the caller goes on to attempt a full download.
     */
    private suspend fun validateDailyHoroscopeCache(lastModifiedGmt: String): Boolean {
        Log.d(TAG, "Getting Last Modified from internet...")
        val responseString = loadUrl("https://www.horoscope-portal.example/wp-json/wp/v2/pages/127?_fields=modified_gmt")
        if (responseString != null){
            val newModified = JSONObject(responseString).getString("modified_gmt")
            if (lastModifiedGmt == newModified) {
                Log.d(TAG, "No Change in the Daily Horoscope Cache")
                return true
            } else {
                Log.e(TAG, "There is a change in the Daily Horoscope Cache!!")
                return false
            }
        } else {
            Log.d(TAG, "Failed to Validate Daily Horoscope from internet..")
            return false
        }
    }

    /**
     * Starts with isFromCache true and clears it on every path that downloads, so the flag tells
     * the caller whether jsonObject came from disk. jsonObject is null when a needed download
     * fails.
     */
    suspend fun loadMagazine(): RequestObject {
        val responseObject = RequestObject()
        responseObject.isFromCache = true
        val file = File(context.filesDir, "magazines.json")
        return if (!file.exists()) {
            responseObject.isFromCache = false
            responseObject.jsonObject = loadMagazineFromFirebase(file, "/magazines.json")
            responseObject
        } else {
            Log.d(TAG, "Validating Magazine's Cache...")
            val cachedJsonObject = FileUtils.loadJSONObjectFromFile(file)
            // A valid cache returns fromCache true with the cached object attached.
            responseObject.jsonObject = cachedJsonObject
            if (cachedJsonObject != null) {
                val fromCache = validateMagazineCache(file, "/magazines.json")
                if (fromCache) responseObject
                else {
                    responseObject.isFromCache = false
                    responseObject.jsonObject = loadMagazineFromFirebase(file, "/magazines.json")
                    responseObject
                }
            }
            else {
                // An unreadable cache file is downloaded again.
                Log.e(TAG, "Failed to load from storage.")
                responseObject.isFromCache = false
                responseObject.jsonObject = loadMagazineFromFirebase(file, "/magazines.json")
                responseObject
            }
        }
    }

    /**
     * Firebase writes the object straight into the cache file, and the result is parsed back from
     * that file. A download that is not a valid JSON object therefore resumes with null but stays
     * on disk.
     */
    private suspend fun loadMagazineFromFirebase(file: File, magazineFileName: String): JSONObject? =
        suspendCoroutine { cont ->
            Log.d(TAG, "Loading Magazine from Firebase...")
            val storageRef = FirebaseStorage.getInstance().getReference(magazineFileName)
            storageRef.getFile(file)
                .addOnSuccessListener {
                    val jsonObject = FileUtils.loadJSONObjectFromFile(file)
                    if (jsonObject != null) cont.resume(jsonObject)
                    else {
                        cont.resume(null)
                        Log.e(TAG, "Failed to load Magazine from storage.")
                    }
                }
                .addOnFailureListener {
                    it.printStackTrace()
                    Log.e(TAG, "Failed to load Magazine from Firebase.")
                    cont.resume(null)
                }
        }

    private suspend fun validateMagazineCache(localMagazineFile: File, magazineFileName: String): Boolean =
        suspendCoroutine { cont ->
            Log.d(TAG, "Get Last Modified for Magazine from Firebase MetaData...")
            val storageRef = FirebaseStorage.getInstance().getReference(magazineFileName)
            // A metadata failure keeps the cache, as the categories check does.
            storageRef.metadata
                .addOnSuccessListener {
                        // Firebase reports the MD5 as Base64 text, so the local file is hashed in
                        // the same encoding. Both sides are trimmed and compared ignoring case, so
                        // a digest that differs only in letter case or surrounding whitespace
                        // still counts as a match.
                        val md5 = it.md5Hash.toString().trim()
                        val localMD5 = FileUtils.getBase64MD5Hash(localMagazineFile).trim()
                    when (md5.equals(localMD5, ignoreCase = true)) {
                        false -> {
                            Log.e(
                                TAG,
                                "Local and Firebase storage is not same: ${it.md5Hash} : ${
                                    FileUtils.getBase64MD5Hash(localMagazineFile)
                                }"
                            )
                            cont.resume(false)
                        }
                        true -> {
                            Log.d(TAG, "No Change in Magazine Cache.")
                            cont.resume(true)
                        }
                    }
                }
                .addOnFailureListener {
                    Log.e(TAG, "Failed to validate Magazine from firebase.")
                    cont.resume(true)
                }
        }

    /**
     * Publishes its result to Utils.categoryJSONArray instead of returning it, so other code reads
     * the categories from that shared field after this call finishes.
     */
    suspend fun loadCategories() {

        val file = File(context.filesDir, "categories.json")
        val categoriesFileName = "/categories.json"
        if (!file.exists())  {
            val categoryArray = loadCategoriesFromFirebase(file, categoriesFileName)
            // When the first download fails, the shared field is left as it was.
            if (categoryArray != null) Utils.categoryJSONArray = categoryArray

        } else {
            Log.d(TAG, "Validating Categories Cache...")
            // The cached array is published before validation, so it stays in use when validation
            // keeps it or when the following download returns null.
            Utils.categoryJSONArray = FileUtils.loadJSONArrayFromFile(file)
            if (Utils.categoryJSONArray != null) {
                if (!validateCategoriesCache(file, categoriesFileName)) {
                    val categoryArray = loadCategoriesFromFirebase(file, categoriesFileName)
                    if (categoryArray != null) Utils.categoryJSONArray = categoryArray

                }
            }
            else {
                Log.d(TAG, "Failed to load from storage.")
                // On this path the download result is assigned even when it is null.
                Utils.categoryJSONArray = loadCategoriesFromFirebase(file, categoriesFileName)
            }
        }
    }

    private suspend fun loadCategoriesFromFirebase(file: File, categoriesFileName: String): JSONArray? =
        suspendCoroutine { cont ->
            Log.d(TAG, "Loading Categories from Firebase...")
            val storageRef = FirebaseStorage.getInstance().getReference(categoriesFileName)
            storageRef.getFile(file)
                .addOnSuccessListener {
                    val jsonArray = FileUtils.loadJSONArrayFromFile(file)
                    if (jsonArray != null) cont.resume(jsonArray)
                    else {
                        cont.resume(null)
                        Log.e(TAG, "Failed to load from storage.")
                    }

                }
                .addOnFailureListener {
                    it.printStackTrace()
                    Log.e(TAG, "Failed to load Categories from Firebase.")
                    cont.resume(null)
                }
        }

    private suspend fun validateCategoriesCache(localCategoriesFile: File, categoriesFileName: String): Boolean =
        suspendCoroutine { cont ->
            Log.d(TAG, "Get Last Modified for Categories from Firebase MetaData...")
            val storageRef = FirebaseStorage.getInstance().getReference(categoriesFileName)
            storageRef.metadata
                .addOnSuccessListener {
                    // Compares the hashes exactly, without the trimming and case folding used for
                    // magazines. A metadata failure resumes true, so the cached file stays in use.
                    when (it.md5Hash == FileUtils.getBase64MD5Hash(localCategoriesFile)) {
                        false -> {
                            Log.e(
                                TAG,
                                "Local and Firebase storage is not same: ${it.md5Hash} : ${
                                    FileUtils.getBase64MD5Hash(localCategoriesFile)
                                }"
                            )
                            cont.resume(false)
                        }
                        true -> {
                            Log.d(TAG, "No Change in Categories Cache.")
                            cont.resume(true)
                        }
                    }
                }
                .addOnFailureListener {
                    Log.e(TAG, "Failed to validate Categories from firebase.")
                    cont.resume(true)
                }
        }


    /**
     * The cache file name does not depend on categoryIds, so one post.json serves every category
     * set. Validating with a different set fetches a different list, so the hashes differ and that
     * list is downloaded.
     */
    suspend fun loadPost(categoryIds: StringBuilder)  : RequestObject {

        val responseObject = RequestObject()
        responseObject.isFromCache = true
        val file = File(context.filesDir, "post.json")
        return if (!file.exists()) {
            responseObject.isFromCache = false
            responseObject.jsonArray = loadPostFromInternet(categoryIds, file)
            responseObject
        } else {
            val cachedJsonArray = FileUtils.loadJSONArrayFromFile(file)
            if (cachedJsonArray != null) {
                responseObject.jsonArray = cachedJsonArray
                responseObject.isFromCache = true
                // The hash is taken before validation because validatePostCache rewrites this file
                // with the fresh response.
                val oldMd5 = FileUtils.getBase64MD5Hash(file)
                val fromCache = validatePostCache(oldMd5, file, categoryIds)
                if (fromCache) responseObject
                else {
                    responseObject.isFromCache = false
                    // After a failed check, the same URL is requested again through
                    // loadPostFromInternet, which rewrites the file a second time.
                    responseObject.jsonArray = loadPostFromInternet(categoryIds, file)
                    responseObject
                }
            } else {
                // An unreadable cache file is downloaded again.
                Log.e(TAG, "Failed to load from storage.")
                responseObject.isFromCache = false
                responseObject.jsonArray = loadPostFromInternet(categoryIds, file)
                responseObject
            }
        }
    }

    private suspend fun loadPostFromInternet(categoryString: StringBuilder, file: File): JSONArray? {
        Log.d(TAG, "Loading Post from internet...")
        // categoryString must not be empty, because its last character is dropped, so "3,7,"
        // becomes "3,7", and an empty builder makes substring throw. The query asks for at most 50
        // posts, with only the id, title and categories fields.
        val postUrl = "https://www.horoscope-portal.example/wp-json/wp/v2/posts?_fields=id,title,categories&per_page=50&categories=" + categoryString.substring(0, categoryString.length - 1)
        val responseString = loadUrl(postUrl, file)
        return if (responseString != null){
            JSONArray(responseString)
        } else {
            Log.e(TAG, "Failed to Load Post from internet..")
            null
        }

    }

    // Fetching for validation also rewrites the cached file with the fresh response.
    private suspend fun validatePostCache(oldHash: String, file: File, categoryString: StringBuilder): Boolean {
        Log.d(TAG, "Validating Post Cache...")
        val postUrl = "https://www.horoscope-portal.example/wp-json/wp/v2/posts?_fields=id,title,categories&per_page=50&categories=" + categoryString.substring(0, categoryString.length - 1)
        val responseString = loadUrl(postUrl, file)
        if (responseString != null) {
            // Returns true only when the fresh response text hashes to the value taken from the
            // old file. A null response or a different hash returns false.
            if (oldHash == FileUtils.getBase64MD5Hash(responseString)) {
                Log.d(TAG, "No Change in Post Cache.")
                return true
            }
        }
        return false
    }
}
