package ai.norvaza.devicesecurity.example

import ai.norvaza.devicesecurity.UiActivity
import ai.norvaza.devicesecurity.UiQueueManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example under Robolectric, the Android host here: creates [ExampleActivity], runs the
 * main thread for a while, and opens each screen the SDK starts, printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val queued = mutableSetOf<String>()
        // The loop runs a fixed ten seconds of wall-clock time at 100 ms per pass, so about 100
        // passes.
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            // Idling runs the main-thread work posted so far, so SDK callbacks and activity starts
            // land within this pass.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(host).nextStartedActivity?.let { open(it) }
            // Set.add returns false for a repeat, so each queued identifier prints once while it
            // stays queued.
            UiQueueManager.getQueue().mapNotNull { it.getStringExtra("identifier") }.filter(queued::add).forEach {
                println("alert queued: $it")
            }
            Thread.sleep(100)
        }
    }

    /** Opens the alert screen the SDK started and prints what it shows. */
    private fun open(intent: Intent) {
        if (intent.component?.className != UiActivity::class.java.name) return
        val screen = Robolectric.buildActivity(UiActivity::class.java, intent).setup().get()
        println("alert shown: " + texts(screen.window.decorView).joinToString(" | "))
    }

    /**
     * Non-blank texts are gathered depth-first in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
