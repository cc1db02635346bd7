/*
 * Turns touch and key events into three time-stamped flags: overlay-obscured touches, bursts of
 * impossible-source keys, and machine-regular tapping, each reported true for 5000 ms after being
 * set; all methods lock one instance.
 */
package ai.norvaza.devicesecurity

import kotlin.math.abs

class InputEvidence {
    data class Tap(val time: Long, val x: Float, val y: Float)

    private val taps = ArrayDeque<Tap>()
    private val keyTimes = ArrayDeque<Long>()
    private var overlayTime: Long? = null
    private var injectionTime: Long? = null
    private var botTime: Long? = null

    /**
     * A timestamp earlier than the flag gives a negative gap and reads as false.
     */
    @Synchronized
    fun overlay(now: Long): Boolean =
        overlayTime?.let { (now - it) in 0L..5000L } ?: false

    @Synchronized
    fun injection(now: Long): Boolean =
        injectionTime?.let { (now - it) in 0L..5000L } ?: false

    @Synchronized
    fun bot(now: Long): Boolean =
        botTime?.let { (now - it) in 0L..5000L } ?: false

    @Synchronized
    fun touch(now: Long, x: Float, y: Float, obscured: Boolean, down: Boolean, touch: Boolean) {
        // A clean down event clears the overlay flag.
        if (obscured) overlayTime = now else if (down) overlayTime = null
        if (!down || !touch) return
        // No previous tap, or a gap outside 1..2000 ms, restarts the streak.
        if (taps.lastOrNull()?.let { (now - it.time) !in 1L..2000L } != false) taps.clear()
        taps.addLast(Tap(now, x, y))
        while (taps.size > 12) taps.removeFirst()
        if (taps.size < 12) return
        val gaps = taps.zipWithNext().map { (a, b) -> (b.time - a.time).toDouble() }
        val average = gaps.average()
        // Taps all on the same spot with a near-constant rhythm look automated
        if (taps.all { abs(it.x - x) <= 1.0f && abs(it.y - y) <= 1.0f } &&
            gaps.all { abs(it - average) <= 2.0 } &&
            average in 20.0..250.0
        ) botTime = now
    }

    @Synchronized
    fun key(now: Long, impossibleSource: Boolean) {
        // An ordinary key resets the burst count.
        if (!impossibleSource) {
            keyTimes.clear()
            return
        }
        keyTimes.addLast(now)
        // Three impossible-source keys within 1000 ms, e.g. at 0, 400, 900, set the flag.
        while (keyTimes.isNotEmpty() && now - keyTimes.first() > 1000L) keyTimes.removeFirst()
        if (keyTimes.size < 3) return
        injectionTime = now
        keyTimes.clear()
    }
}
