package cyb.ungalvazhkkai

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.android.volley.CacheDispatcher
import cyb.ungalvazhkkai.utils.FileUtils
import cyb.ungalvazhkkai.utils.Utils
import java.io.File
import java.time.Duration
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wordpress.WordPressServer

/** The state that a new process of the app starts from, and waits on the main looper. */
object TestEnv {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var storageDir: File
    lateinit var wordpressDir: File
    /** What the main thread left uncaught, as a coroutine's crash, which on a device ends the app. */
    private var crash: Throwable? = null

    /**
     * Fresh copies of the stand-ins' data that a test may change, the web stand-in up, the app's
     * statics as SplashActivity leaves them, and WorkManager started by its provider as at process
     * start.
     */
    fun setUp() {
        WordPressServer.start()
        crash = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        storageDir = copy("stubs/storage", "firebase.storage.dir")
        wordpressDir = copy("stubs/wordpress", "wordpress.dir")
        Utils.categoryJSONArray = null
        FileUtils.imageCacheDir = app.cacheDir.path
        FileUtils.pdfDir = app.getExternalFilesDir(null)!!.path
        // Statics of the previous test's process: WorkManager and androidx.startup's record of it.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        WorkManagerImpl.setDelegate(null)
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")?.close()
    }

    private fun copy(from: String, property: String): File {
        val dir = createTempDirectory().toFile()
        File(from).copyRecursively(dir)
        System.setProperty(property, dir.path)
        return dir
    }

    /** Replaces [from] with [to] in a data file, as a change on the server or in storage would. */
    fun edit(file: File, from: String, to: String) = file.writeText(file.readText().replace(from, to))

    /** How many Volley request queues are running: each has one cache thread. */
    fun volleyQueues() = Thread.getAllStackTraces().keys.count { it is CacheDispatcher && it.isAlive }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (crash == null && !condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        crash?.let { throw it }
    }

    /** Runs a suspending call on the main thread, as the app's coroutines do, and waits for it. */
    fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        MainScope().launch { result = runCatching { block() } }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The activity that [from] started last, started in its turn. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return start(type, intent)
    }
}
