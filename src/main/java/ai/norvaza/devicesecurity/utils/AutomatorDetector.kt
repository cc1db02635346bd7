/*
 * Screens touch input for signs of scripted automation and collects a text reason for each sign it
 * finds. The caller passes each MotionEvent to onTouchEvent. That method checks the event's
 * source, pressure, size and coordinates right away. It also records the time and position of
 * every ACTION_DOWN, and once five taps are stored it checks their spacing and rhythm. The
 * constructor adds a reason if a test instrumentation class can be loaded. isBot becomes true as
 * soon as any reason exists.
 */
package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import kotlin.math.sqrt

class AutomatorDetector(context: Context) {
    private val tapTimes = mutableListOf<Long>()
    private val tapCoords = mutableListOf<FloatArray>()
    private val reasonList = mutableListOf<String>()

    /**
     * Returns the backing list itself, not a copy, so callers see reasons added later.
     */
    val reasons : List<String> get() = reasonList

    init {
        if (isInstrumentationPresent()) {
            reasonList.add("InstrumentationRegistry")
        }
    }

    /**
     * Both variances are zero only when the last five taps land on the same pixel, for example
     * (200,400) every time.
     */
    private fun analyzePattern() {
        val recent = tapCoords.takeLast(5)
        val xVar = variance(recent.map { it[0] })
        val yVar = variance(recent.map { it[1] })
        if (xVar == 0f && yVar == 0f) {
            reasonList.add("INPUT_COORDS - Pixel-perfect multi-tap coordinates — no human jitter")
        }
    }

    private fun analyzeTiming() {
        // Each delta is the gap between two consecutive ACTION_DOWN times, so five taps give four
        // deltas, just enough to pass the size check.
        val deltas = if (tapTimes.isEmpty()) emptyList() else tapTimes.zipWithNext { a, b -> b - a }
        if (deltas.size < 4) return
        // Intervals under 100ms
        val fastTaps = deltas.count { it < 100 }
        // With four deltas the limit is 1.6, so two gaps under 100ms are enough to flag.
        if (fastTaps > deltas.size * 0.4) {
            reasonList.add("TIMING_FAST - Taps faster than human reaction time ($fastTaps < 100ms)")
        }
        // Check CoV of the intervals
        val mean = deltas.average()
        if (mean > 0) {
            val stdDev = sqrt(deltas.map { (it - mean) * (it - mean) }.average())
            // Deltas of 200, 202, 198 and 200 give a mean of 200, a stdDev of about 1.41 and a CoV
            // of about 0.007, which is flagged.
            val cov = stdDev / mean
            if (cov < 0.05) { // < % 5 coefficient
                reasonList.add("TIMING_COV - Robotic timing CoV=${"%.4f".format(cov)}")
            }
        }
        // Exactly same delta
        val rounded = deltas.map { (it / 50) * 50 } // round down to a 50ms bucket
        if (rounded.toSet().size == 1 && deltas.size >= 5) {
            reasonList.add("TIMING_IDENTICAL - All tap intervals mathematically identical — scripted loop")
        }
    }

    /**
     * Divides by the count, not count minus one.
     */
    private fun variance(v: List<Float>): Float {
        if (v.size < 2) return 0f
        val mean = v.average().toFloat()
        return v.map { (it - mean) * (it - mean) }.average().toFloat()
    }

    fun onTouchEvent(event: MotionEvent) {
        Log.d("AppiumCheck", """
        event  : $event
        Source    : ${event.source}
        Pressure    : ${event.pressure}
        Size  : ${event.size}
        Action  : ${event.action}
    """.trimIndent())
        // Source - real finger touches have SOURCE_TOUCHSCREEN
        if (event.source and InputDevice.SOURCE_TOUCHSCREEN == 0) {
            reasonList.add("INPUT_SOURCE - Touch not from touchscreen hardware (injected)")
        }

        // Zero pressure outside ACTION_UP suggests a synthetic tap
        if (event.pressure == 0f && event.action != MotionEvent.ACTION_UP) {
            reasonList.add("INPUT_PRESSURE - Zero pressure detected (synthetic)")
        }

        // Size == 0 - real fingers always have size
        if (event.size == 0f && event.action != MotionEvent.ACTION_UP) {
            reasonList.add("INPUT_SIZE - Zero touch size detected (synthetic)")
        }

        // Exact zero x,y
        if (event.action == MotionEvent.ACTION_DOWN && event.x == 0f && event.y == 0f) {
            reasonList.add("INPUT_ZERO_COORD - Tap at exact 0,0 — synthetic/injected event")
        }

        // Collect tap data
        if (event.action == MotionEvent.ACTION_DOWN) {
            tapTimes.add(System.currentTimeMillis())
            tapCoords.add(floatArrayOf(event.x, event.y))
        }
        // After the threshold is reached, analysis runs again on every later event, including
        // moves and lifts, so the same reason can be appended more than once.
        if (tapCoords.size >= 5) {
            analyzePattern()
        }
        if (tapTimes.size >= 5) {
            analyzeTiming()
        }
    }

    /**
     * Called once from init; true whenever the androidx test registry class is on the classpath.
     */
    fun isInstrumentationPresent():Boolean = try {
        Class.forName("androidx.test.platform.app.InstrumentationRegistry")
        true
    } catch (e: ClassNotFoundException) {
        false
    }


    /**
     * Clears only the tap history. Reasons stay, so isBot remains true.
     */
    fun reset() { tapTimes.clear(); tapCoords.clear() }
    val isBot: Boolean get() = reasonList.isNotEmpty()
}
