package ai.norvaza.devicesecurity

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * UiQueueManager — the queue of alert balloons shown in a single Activity.
 *
 * Single-stack flow:
 *   1. First alert: opens the alert Activity
 *   2. Next alert: updateUi on the existing Activity (without recreating it)
 *   3. Resolve: dequeues and shows the next one, or closes if empty
 */
object UiQueueManager {
    var onAllAlertsFinished: (() -> Unit)? = null

    // Weak reference to the Activity that shows the alerts
    private var currentActivityRef: WeakReference<UiActivity>? = null

    var currentActivity: UiActivity?
        get() = currentActivityRef?.get()
        set(value) { currentActivityRef = value?.let { WeakReference(it) } }
    private val queue = mutableListOf<Intent>()
    private var isShowing: Boolean = false
    var currentIntent: Intent? = null
    private var isLaunching = false
    /**
     * Filled by markCurrentShown and emptied only by resetForNewSession; clear() keeps it.
     */
    private val shownIdentifiers = mutableSetOf<String>()

    // The host Activity's context, preferred when launching the alert Activity.
    private var hostActivityRef: WeakReference<Activity>? = null

    var hostActivity: Activity?
        get() = hostActivityRef?.get()
        set(value) { hostActivityRef = value?.let { WeakReference(it) } }

    /**
     * Requests that an alert be shown.
     * - First call: queues it and launches the alert Activity.
     * - Later calls: only queue it.
     * - "installed_apps_found_detection" is always accepted, even when repeated.
     * - Other identifiers are ignored if they are already showing or in the queue.
     */
    fun enqueue(context: Context, intent: Intent) {
        // An intent without an "identifier" extra is ignored.
        val id = intent.getStringExtra("identifier") ?: return

        // This identifier skips the duplicate checks, so several copies of it can sit in the queue
        // at once.
        if (id != "installed_apps_found_detection") {
            if (currentIntent?.getStringExtra("identifier") == id) return
            if (queue.any { it.getStringExtra("identifier") == id }) return
        }

        queue.add(intent)

        // While a launch is pending, new alerts only wait in the queue; showNext or checkAndStart
        // takes them later.
        if (!isShowing && !isLaunching) {
            launchFirst(context)
        }
    }

    /** Marks the end of the alert Activity's launch. */
    fun onActivityReady() {
        isLaunching = false
    }

    /** Resolves the alert with the given key. */
    fun resolve(key: String, ctx: Context) {
        val current = currentIntent?.getStringExtra("identifier")
        if (current == key) {
            showNext(ctx)
        } else {
            // A resolved alert that is not on screen is just dropped, including every queued copy
            // with that key.
            queue.removeAll { it.getStringExtra("identifier") == key }
        }
    }

    /** Moves on to the next alert, or closes the Activity if there are no more. */
    fun showNext(context: Context) {
        // Records the outgoing alert before currentIntent is replaced.
        markCurrentShown()

        if (queue.isEmpty()) {
            finish()
            return
        }
        val next = queue.removeAt(0)
        currentIntent = next

        val act = currentActivity
        if (act != null && !act.isFinishing && !act.isDestroyed) {
            act.updateUi(next)   // updates in the single stack, without recreating
        } else {
            // Activity destroyed — launch a new one
            currentActivity = null
            // Blocks checkAndStart from firing a second launch until onActivityReady clears the
            // flag.
            isLaunching = true
            doLaunch(context, next)
        }
    }

    /** Version without a context: only updates the current Activity, if any. */
    fun showNext1() {
        markCurrentShown()
        if (queue.isEmpty()) { finish(); return }
        val next = queue.removeAt(0)
        currentIntent = next
        // With no live Activity the alert becomes current but is never shown.
        currentActivity?.updateUi(next)
    }

    /**
     * Relaunches the current alert (or the next one in the queue) when no alert Activity is active.
     */
    fun checkAndStart(context: Context) {
        if (isLaunching) return

        val act = currentActivity
        // A live alert Activity already holds the current alert, so relaunching would stack a
        // duplicate.
        if (isShowing && act != null && !act.isFinishing && !act.isDestroyed) return

        var intent = currentIntent
        if (!isShowing || intent == null) {
            // Only takes from the queue when nothing is showing; if isShowing is true but
            // currentIntent is null, nothing is launched.
            intent = if (!isShowing && queue.isNotEmpty()) queue.removeAt(0).also { currentIntent = it } else null
        }

        intent ?: return
        isShowing = true
        isLaunching = true
        doLaunch(context, intent)
    }

    fun clear() {
        queue.clear()
        isShowing = false
        isLaunching = false
        currentIntent = null
        currentActivity = null
    }

    /** Clears the queue AND the history of identifiers — use when starting a new detection session. */
    fun resetForNewSession() {
        clear()
        shownIdentifiers.clear()
    }

    val isShowingAlert: Boolean get() = isShowing

    /** Read-only access to the queue of pending intents. */
    fun getQueue(): List<Intent> = queue

    // ── Internals ────────────────────────────────────────────────────────────

    private fun launchFirst(context: Context) {
        if (queue.isEmpty()) return
        val first = queue.removeAt(0)
        isShowing = true
        isLaunching = true
        // Must be set before doLaunch so that a duplicate enqueue arriving during the launch is
        // dropped by the currentIntent check.
        currentIntent = first   // set BEFORE doLaunch
        doLaunch(context, first)
    }

    private fun markCurrentShown() {
        val id = currentIntent?.getStringExtra("identifier") ?: return
        // "installed_apps_found_detection" is not recorded
        if (id != "installed_apps_found_detection") shownIdentifiers.add(id)
    }

    private fun finish() {
        isShowing = false
        isLaunching = false
        currentIntent = null
        // The callback runs before the Activity closes, and currentActivity is already null by
        // then.
        onAllAlertsFinished?.invoke()
        val act = currentActivity
        currentActivity = null
        act?.closeCleanly()
    }

    private fun doLaunch(context: Context, intent: Intent) {
        // Uses the host Activity's context if it is still active;
        // otherwise, the context passed in.
        val launchCtx = hostActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: context
        // An Activity context launches into its own task, so NEW_TASK is cleared to keep the alert
        // on the same stack.
        if (launchCtx is Activity) {
            // With an explicit Activity: remove NEW_TASK
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        } else {
            // Without an Activity context the launch must start a new task, or startActivity
            // throws; EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        }
        launchCtx.startActivity(intent)
    }
}
