// Small local stand-in for the two WordPress sites that the app calls over HTTPS
// (www.horoscope-portal.example and www.news-portal.example). It listens on 127.0.0.1:443 with the
// certificate that the build makes (the JVM's trust store, which the build also sets) and answers
// the REST routes and query fields the app uses from the JSON files in the folder that the system
// property wordpress.dir names: page-<id>.json, posts.json and media.json. Files under
// /wp-content/uploads/ are served from its uploads folder.
package wordpress

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object WordPressServer {
    private const val API = "/wp-json/wp/v2/"
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        try {
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        } catch (e: BindException) {
            // Another class loader of this JVM (another Robolectric sandbox) already serves.
        }
    }

    private fun handle(exchange: HttpExchange) {
        val dir = File(System.getProperty("wordpress.dir", "stubs/wordpress"))
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val fields = query["_fields"]?.split(',')
        if (path.startsWith("/wp-content/uploads/")) {
            // Only the file name is kept, so year and month folders in the path are ignored,
            // unlike WordPress, which serves the upload at its full path.
            val file = File(dir, "uploads/" + path.substringAfterLast('/'))
            if (file.isFile) return send(exchange, 200, file.readBytes(), contentType(file.name))
        } else if (path.startsWith(API + "pages/")) {
            val file = File(dir, "page-${path.substringAfterLast('/')}.json")
            if (file.isFile) return sendJson(exchange, select(JSONObject(file.readText()), fields))
        } else if (path == API + "posts") {
            val categories = query["categories"]?.split(',')?.filter { it.isNotEmpty() }
            // No page query field is read here, so only the first per_page matches come back, in
            // the order of posts.json; WordPress pages through results and by default orders posts
            // newest first.
            val perPage = query["per_page"]?.toInt() ?: 10
            val result = JSONArray()
            for (post in objects(File(dir, "posts.json"))) {
                val postCategories = post.getJSONArray("categories")
                val inCategory = categories == null ||
                    (0 until postCategories.length()).any { postCategories.getString(it) in categories }
                if (inCategory && result.length() < perPage) result.put(select(post, fields))
            }
            return sendJson(exchange, result)
        } else if (path.startsWith(API + "posts/")) {
            val id = path.substringAfterLast('/')
            val post = objects(File(dir, "posts.json")).firstOrNull { it.getString("id") == id }
            if (post != null) {
                val result = select(post, fields)
                if (query["_embed"]?.split(',')?.contains("wp:featuredmedia") == true) {
                    val featured = objects(File(dir, "media.json")).firstOrNull { it.getInt("id") == post.optInt("featured_media") }
                    if (featured != null) {
                        result.put("_embedded", JSONObject().put("wp:featuredmedia", JSONArray().put(featured)))
                    }
                }
                return sendJson(exchange, result)
            }
        }
        // An unknown page or post id also gets rest_no_route here, where WordPress answers 404
        // with rest_post_invalid_id.
        val error = JSONObject().put("code", "rest_no_route").put("message", "Not found: $path")
        send(exchange, 404, error.toString().toByteArray(), "application/json")
    }

    private fun objects(file: File): List<JSONObject> {
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun select(item: JSONObject, fields: List<String>?): JSONObject {
        if (fields == null) return item
        val result = JSONObject()
        for (field in fields) if (item.has(field)) result.put(field, item.get(field))
        return result
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.')) {
        "png" -> "image/png"
        "jpg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    private fun sendJson(exchange: HttpExchange, json: Any) =
        send(exchange, 200, json.toString().toByteArray(), "application/json; charset=UTF-8")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
