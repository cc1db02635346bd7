package ai.norvaza.devicesecurity

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper ([step]: what is due now) until [condition] holds, for work that other
 * threads (the stand-in's answers, the monitor) hand back to it; fails after 20 s.
 */
internal fun idleUntil(what: String, step: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // Checked before each step, so the condition gets about 20 s in all, in rounds of at least
        // 20 ms.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        step()
        Thread.sleep(20)
    }
}
