/*
 * Keeps each book's PDF and cover images as files named by its id: "<id>.pdf" in FileUtils.pdfDir,
 * and "<id>.jpg" plus a smaller "<id>_thumb.jpg" in FileUtils.imageCacheDir, both of which must be
 * set first. loadImage downloads covers through one Volley queue. On a background thread,
 * setBookImage writes each cover, setBookThumbImage derives the thumbnail from that file, and the
 * callback then gets the book's list index. Lookups give null for missing files.
 */
package cyb.ungalvazhkkai.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.Volley
import cyb.ungalvazhkkai.interfaces.ImageLoadedCallback
import cyb.ungalvazhkkai.model.Book
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

object BookUtils {

    val TAG = "BookUtils"
    private var queue: RequestQueue? = null

    fun getBookImageUri(id: String): Uri? {
        val f = File("${FileUtils.imageCacheDir}/$id.jpg")
        if (f.exists()) {
            return Uri.fromFile(f);
        } else {
            return null
        }
    }

    fun getBook(id: String): File? {
        Log.d(TAG, "Loading file: ${FileUtils.pdfDir}/$id.pdf")
        val f = File("${FileUtils.pdfDir}/$id.pdf")

        return if (!f.exists()) {
            Log.e(TAG, "File Not Found: ${FileUtils.pdfDir}/$id.pdf")
            null
        } else f
    }

    fun getBookImage(id: String): Bitmap? {
        val f = File("${FileUtils.imageCacheDir}/$id.jpg")
        return if (f.exists()) {
            BitmapFactory.decodeFile("${FileUtils.imageCacheDir}/$id.jpg")
        } else {
            null
        }
    }

    fun getBookThumbImage(id: String): Bitmap? {
        val f = File("${FileUtils.imageCacheDir}/${id}_thumb.jpg")
        return if (f.exists()) {
            BitmapFactory.decodeFile("${FileUtils.imageCacheDir}/${id}_thumb.jpg")
        } else {
            null
        }
    }

    fun setBookThumbImage(id: String): Boolean {
        var result = false
        var op = BitmapFactory.Options()
        // The first pass reads only the size into outWidth and outHeight, without allocating
        // pixels.
        op.inJustDecodeBounds = true
        var bm = BitmapFactory.decodeFile("${FileUtils.imageCacheDir}/$id.jpg", op)
        // A missing or unreadable cover leaves these sizes non-positive, so nothing is written and
        // false is returned.
        if (op.outWidth > 0 && op.outHeight > 0) {
            var w: Int = op.outWidth
            var h: Int = op.outHeight

            var halfHeight: Int = 1
            var halfWidth: Int = 1
            var sampleSize: Int = 1

            // Power-of-two downsampling towards a thumbnail of about 96px
            if (h > 96 || w > 96) {
                halfHeight = h / 2
                halfWidth = w / 2

                // The factor doubles while both halves still reach 96 after dividing by it. For
                // 800x600 the halves 400 and 300 pass at 1 and 2 but fail at 4 (100 and 75), so
                // the thumbnail decodes at 200x150.
                while (halfHeight / sampleSize >= 96 && halfWidth / sampleSize >= 96) {
                    sampleSize *= 2
                }
            }

            op.inSampleSize = sampleSize
            op.inJustDecodeBounds = false

            bm = BitmapFactory.decodeFile("${FileUtils.imageCacheDir}/$id.jpg", op)

            try {
                val fos = FileOutputStream(File("${FileUtils.imageCacheDir}/${id}_thumb.jpg"))
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    fun setBookImage(id: String, bitmap: Bitmap): Boolean {
        var result = false
        try {
            val fos = FileOutputStream(File("${FileUtils.imageCacheDir}/$id.jpg"))
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            // The caller's bitmap is recycled here, so it must not be drawn or reused after this
            // call.
            bitmap.recycle()
            setBookThumbImage(id)
            fos.close()
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * All calls share one Volley queue, made on the first call, and every book in the list gets
     * one request.
     */
    fun loadImage(context: Context, books: ArrayList<Book>, imageLoadedCallback: ImageLoadedCallback) {
        // The application context keeps this long-lived queue from holding on to an activity.
        val queue: RequestQueue = this.queue ?: Volley.newRequestQueue(context.applicationContext).also { this.queue = it }

        for (b in books) {
            // Sizes 0, 0 mean Volley does not scale the image; a failed download only prints its
            // stack trace, so the callback never fires for it.
            val ir = ImageRequest(b.imageUrl,
                    Response.Listener<Bitmap> { response ->
                        thread {
                            setBookImage(b.id, response)
                            // indexOf uses equality on the list as it is at delivery time, so with
                            // equal books the first match is reported.
                            imageLoadedCallback.imageLoaded(books.indexOf(b))
                        }
                    }, 0, 0, ImageView.ScaleType.MATRIX, null,
                    Response.ErrorListener { error -> error.printStackTrace() })

            queue.add(ir)
        }
    }

    /**
     * Only the PDF is deleted; the cached cover and thumbnail stay.
     */
    fun removeBook(id: String) {
        Log.d(TAG, "Removing Book: ${FileUtils.pdfDir}/$id.pdf")
        val f = File("${FileUtils.pdfDir}/$id.pdf")
        if (f.exists()) f.delete()
    }
}
