// Starts the app the way Android's launcher does, under Robolectric (the host), and prints what the
// screen shows once the splash has passed. Run by the README's start command:
//   mvn -q test -Dtest=Launcher [-DnotificationType=1|2|3]
// notificationType starts it as a tap on a notification of that kind would.
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import cyb.ungalvazhkkai.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wordpress.WordPressServer

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        WordPressServer.start()
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's content providers at process start; this starts WorkManager.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")?.close()

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("notificationType")?.let {
            intent.putExtra("isFromNotification", true).putExtra("notificationType", it.toInt())
        }
        var activity = launch(intent)
        // Each activity that the current one starts is started in turn, as Android would; the last
        // one is given 5 s to load.
        var end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(activity).nextStartedActivity?.let {
                activity = launch(it)
                end = System.currentTimeMillis() + 5000
            }
            Thread.sleep(50)
        }

        println("Activity: ${activity.javaClass.name}")
        activity.findViewById<BottomNavigationView>(R.id.nav_view)?.let {
            println("Selected tab: ${it.menu.findItem(it.selectedItemId).title}")
        }
        println("Visible texts:")
        printTexts(activity.window.decorView)
    }

    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) view.text.lines().filter { it.isNotBlank() }.forEach { println("  $it") }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
