/*
 * Holds the two directory paths that the book code builds file names from; as lateinit fields they
 * throw if read before being assigned. Also makes Base64 MD5 digests of files and strings, and
 * reads text and JSON from files, turning most read failures into an empty or null result instead
 * of an exception.
 */
package cyb.ungalvazhkkai.utils

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.security.MessageDigest

object FileUtils {
    lateinit var imageCacheDir: String
    lateinit var pdfDir: String

    fun getBase64MD5Hash(file: File): String {
        var result = ""
        var digest: MessageDigest
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            digest = MessageDigest.getInstance("MD5")
            // The whole file is read into memory before hashing.
            val buffer = inputStream.readBytes()
            val md5Bytes = digest.digest(buffer)
            result = Base64.encodeToString(md5Bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
        // Base64.DEFAULT ends its output with a newline, which trim removes.
        return result.trim()
    }

    fun getBase64MD5Hash(string: String): String {
        var result = ""
        var digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
            // toByteArray encodes as UTF-8, so the same text always gives the same digest.
            val md5Bytes = digest.digest(string.toByteArray())
            result = Base64.encodeToString(md5Bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result.trim()
    }

    fun writeToFile(file: File, content: String): Boolean {
        var result = false
        // Opening truncates an existing file, and a failed open throws to the caller since it is
        // outside any catch.
        val fos = java.io.FileOutputStream(file)
        val osw = java.io.OutputStreamWriter(fos)
        val bw = java.io.BufferedWriter(osw)
        // use closes the writer, and through it the streams, even when the write fails.
        bw.use { it.write(content); it.flush() }
        osw.close()
        fos.close()
        return result
    }

    fun loadJSONObjectFromFile(file: File): JSONObject? {
        val content = loadStringFromFile(file);
        // Null content, meaning the read failed, and malformed JSON both yield null.
        return if (content is String) try { JSONObject(content) } catch (e: JSONException) { null } else null;
    }

    fun loadJSONArrayFromFile(file: File): JSONArray? {
        val content = loadStringFromFile(file);
        // As for objects, but the text must be a top-level JSON array; an object or malformed text
        // gives null.
        return if (content is String) try { JSONArray(content) } catch (e: JSONException) { null } else null;
    }

    @Throws(IOException::class)
    fun loadStringFromFile(file: File): String? {
        var br: BufferedReader? = null
        var json: String? = null

        try {
            br = BufferedReader(FileReader(file))
            val sb = StringBuilder()
            var line: String? = br.readLine()

            while (line != null) {
                // readLine drops line endings and lines are joined directly, so "a\nb" is read as
                // "ab".
                sb.append(line)
                line = br.readLine()
            }
            json = sb.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            // An IOException from close here is not caught, which the @Throws declares.
            br?.close()
        }

        return json;
    }
}
