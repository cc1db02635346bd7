/*
 * Wraps an activity's window callback so that each touch and key event is recorded in that
 * activity's InputEvidence before being passed unchanged to the original callback. Evidence lives
 * in a weak map keyed by activity, so install must run first: no events are recorded before it,
 * and queries for unknown contexts return false. When recording an event flips an overlay, bot or
 * injection verdict, Sense.refreshCustomAlertStates is called for that activity. The public query
 * methods read verdicts at the current uptime.
 */
package ai.norvaza.devicesecurity

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

import java.util.WeakHashMap

object InputSecurityMonitor {
    /**
     * Forwards every Window.Callback method to the delegate and intercepts only touch and key
     * dispatch.
     */
    class SecurityWindowCallback(
        val activity: Activity,
        val delegate: Window.Callback,
    ) : Window.Callback by delegate {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // runCatching keeps a failure in evidence handling from blocking input, so the event
            // always reaches the delegate.
            runCatching { handleTouch(activity, event) }
            return delegate.dispatchTouchEvent(event)
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            runCatching { handleKey(activity, event) }
            return delegate.dispatchKeyEvent(event)
        }
    }

    /**
     * Weak keys let an activity be garbage collected even if uninstall is never called for it.
     */
    private val evidenceByActivity: WeakHashMap<Activity, InputEvidence> = WeakHashMap()

    @Synchronized
    private fun findEvidence(context: Context): InputEvidence? {
        // A context that is not an Activity becomes null, which matches no entry, so callers fall
        // back to false.
        val activity = context as? Activity
        return evidenceByActivity[activity]
    }

    private fun handleTouch(
        activity: Activity,
        event: MotionEvent,
    ) {
        val evidence = findEvidence(activity) ?: return
        val timeMillis = SystemClock.uptimeMillis()
        // Verdicts are sampled before and after recording at the same timestamp, so only the new
        // event can cause a change, not elapsed time.
        val previousEvidence = Pair(
            evidence.overlay(timeMillis),
            evidence.bot(timeMillis),
        )
        evidence.touch(
            event.eventTime,
            event.x,
            event.y,
            (event.flags and
                    (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0,
            event.actionMasked == MotionEvent.ACTION_DOWN &&
                    event.pointerCount == 1,
            event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN),
        )
        val currentEvidence = Pair(
            evidence.overlay(timeMillis),
            evidence.bot(timeMillis),
        )
        // Pair equality compares both booleans, so a change in either the overlay or the bot
        // verdict triggers a refresh.
        if (previousEvidence != currentEvidence) {
            Sense.refreshCustomAlertStates(activity)
        }
    }

    private fun handleKey(
        activity: Activity,
        event: KeyEvent,
    ) {
        // Only the first press of a key counts; releases and auto-repeats are ignored.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
            return
        }

        val evidence = findEvidence(activity) ?: return
        val timeMillis = SystemClock.uptimeMillis()
        val previousInjectionEvidence = evidence.injection(timeMillis)
        val alphanumericKey = event.keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
                event.keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z
        // getDevice can return null for an unknown id, and then the device != null check makes
        // spoofedKeyboard false.
        val device = InputDevice.getDevice(event.deviceId)
        // A hardware keyboard event from a device that does not report keyboard support
        val spoofedKeyboard =
            alphanumericKey &&
                    event.deviceId >= 0 &&
                    event.deviceId != -1 &&
                    (event.flags and KeyEvent.FLAG_SOFT_KEYBOARD) == 0 &&
                    event.isFromSource(InputDevice.SOURCE_KEYBOARD) &&
                    device != null &&
                    !device.supportsSource(InputDevice.SOURCE_KEYBOARD)
        evidence.key(timeMillis, spoofedKeyboard)
        if (previousInjectionEvidence != evidence.injection(timeMillis)) {
            Sense.refreshCustomAlertStates(activity)
        }
    }

    @Synchronized
    fun install(activity: Activity) {
        // With no callback there is nothing to wrap, so no evidence is created either.
        val current = activity.window.callback ?: return
        // Prevents wrapping twice; the existing evidence is left as it is.
        if (current is SecurityWindowCallback) return
        if (!evidenceByActivity.containsKey(activity)) {
            evidenceByActivity[activity] = InputEvidence()
        }
        activity.window.callback = SecurityWindowCallback(activity, current)
    }

    @Synchronized
    fun uninstall(activity: Activity) {
        val current = activity.window.callback
        if (current is SecurityWindowCallback) {
            // The delegate is restored only when this wrapper is the outermost callback, but the
            // evidence is removed in every case.
            activity.window.callback = current.delegate
        }
        evidenceByActivity.remove(activity)
    }

    @Synchronized
    fun reset() {
        // The keys are copied first because uninstall removes entries from the map during
        // iteration.
        evidenceByActivity.keys.toList().forEach(::uninstall)
    }

    fun overlay(context: Context): Boolean {
        val evidence = findEvidence(context) ?: return false
        return evidence.overlay(SystemClock.uptimeMillis())
    }

    fun injection(context: Context): Boolean {
        val evidence = findEvidence(context) ?: return false
        return evidence.injection(SystemClock.uptimeMillis())
    }

    fun bot(context: Context): Boolean {
        val evidence = findEvidence(context) ?: return false
        return evidence.bot(SystemClock.uptimeMillis())
    }
}
