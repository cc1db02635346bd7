package ai.norvaza.devicesecurity

import android.app.Activity
import android.content.Context
import android.content.Intent

object UiQueueManager {

    private val queue = mutableListOf<Intent>()

    /** True = an alert is being shown or being launched */
    private var isShowing = false

    /** True = startActivity() has been called but onActivityReady() hasn't been reported yet */
    private var isLaunching = false

    /**
     * Holds identifiers of alerts that have already been dismissed from the screen.
     * installed_apps_found_detection is special — it is never added here and can
     * appear as many times as needed.
     */
    private val shownIdentifiers = mutableSetOf<String>()

    // --- Helpers --------------------------------------------------------------

    var currentIntent: Intent? = null
    var currentActivity: UiActivity? = null
    var onAllAlertsFinished: (() -> Unit)? = null

    /** Records the current alert's identifier as "already shown" before dismissing */
    private fun markCurrentShown() {
        // An intent without an identifier is never recorded. installed_apps_found_detection is
        // left out so it is never treated as already shown.
        val id = currentIntent?.getStringExtra("identifier") ?: return
        if (id != "installed_apps_found_detection") {
            shownIdentifiers.add(id)
        }
    }

    /** Fires the onAllAlertsFinished callback then asks the activity to close itself */
    private fun finish() {
        isShowing = false
        isLaunching = false
        currentIntent = null

        // The callback runs after the state is reset, so code it runs sees an empty, idle manager
        // and can enqueue again.
        onAllAlertsFinished?.invoke()

        // The reference is cleared before closeCleanly(), so any call back into this object during
        // the close sees no current activity.
        val activity = currentActivity
        currentActivity = null
        activity?.closeCleanly()
    }

    /**
     * Single place where we call startActivity().
     * Launches in a new task, excluded from the recents list.
     */
    private fun doLaunch(context: Context, intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    // --- Public API -----------------------------------------------------------

    /**
     * Called when a detection alert should be shown.
     */
    fun enqueue(context: Context, intent: Intent) {
        // Intents without an identifier are dropped silently. Deduplication depends on this extra.
        val id = intent.getStringExtra("identifier") ?: return
        val isAlwaysMultiple = id == "installed_apps_found_detection"

        // 1. Skip if this identifier is already currently visible
        if (!isAlwaysMultiple && currentIntent?.getStringExtra("identifier") == id) return

        // 2. Skip if this identifier is already sitting in the queue
        if (!isAlwaysMultiple && queue.any { it.getStringExtra("identifier") == id }) return

        // 3. Identifiers that were already shown are not blocked from being queued again.

        queue.add(intent)
        // With an alert showing or launching, the new intent only waits in the queue, and
        // showNext() picks it up later.
        if (!isShowing && !isLaunching) {
            launchFirst(context)
        }
    }

    /** Bring the first queued intent to the foreground */
    private fun launchFirst(context: Context) {
        if (queue.isEmpty()) return
        isShowing = true
        // The lock stays set until onActivityReady(), so enqueue() and checkAndStart() cannot
        // start a second activity while this one is still coming up.
        isLaunching = true   // lock until UiActivity actually reports ready
        val next = queue.removeAt(0)
        currentIntent = next
        doLaunch(context, next)
    }

    /**
     * Clears the "launching" lock once the activity is up,
     * so checkAndStart() is allowed to run again.
     */
    fun onActivityReady() {
        isLaunching = false
    }

    /** Resolves the alert with the given key: advances if it is the current one,
     * otherwise drops it from the queue */
    fun resolve(key: String, ctx: Context) {
        // A key matching the visible alert advances the sequence. Otherwise every queued copy is
        // removed, including repeated installed_apps_found_detection entries.
        if (currentIntent?.getStringExtra("identifier") == key) {
            showNext(ctx)
        } else {
            queue.removeAll { it.getStringExtra("identifier") == key }
        }
    }

    /** Move to next queued alert or finish the whole queue */
    fun showNext(context: Context) {
        markCurrentShown()

        if (queue.isEmpty()) {
            finish()
            return
        }

        val next = queue.removeAt(0)
        currentIntent = next

        val activity = currentActivity
        // A finishing or destroyed activity cannot take updateUi(), so the alert is launched in a
        // new activity and the launching lock is set again.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            // Activity is alive: just swap the content
            activity.updateUi(next)
        } else {
            // Activity not alive: launch it
            currentActivity = null
            isLaunching = true
            doLaunch(context, next)
        }
    }



    fun showNext1() {
        markCurrentShown()

        if (queue.isEmpty()) {
            finish()
            return
        }

        val next = queue.removeAt(0)
        currentIntent = next

        val activity = currentActivity


        // Unlike showNext(), nothing is launched when currentActivity is null, so the dequeued
        // alert becomes current without being displayed.
        activity?.updateUi(next)
    }

    /**
     * Starts (or re-launches) the alert UI when no launch is pending and
     * no alive alert activity is showing.
     */
    fun checkAndStart(context: Context) {
        // If a launch is already pending, never interrupt it
        if (isLaunching) return

        val activity = currentActivity
        val activityAlive = isShowing && activity != null &&
                !activity.isFinishing && !activity.isDestroyed

        // A fully alive alert sequence is running — leave it alone
        if (activityAlive) return

        // Pick the alert to launch:
        //   - If isShowing=true (mid-sequence) → use currentIntent so the same alert
        //     is re-launched without advancing the queue
        //   - If isShowing=false → start fresh from the queue
        val intentToLaunch: Intent? = when {
            // Mid-sequence, the same alert is relaunched and the queue does not advance, so a
            // killed activity does not skip an alert.
            isShowing && currentIntent != null -> currentIntent
            !isShowing && queue.isNotEmpty() -> {
                queue.removeAt(0).also { currentIntent = it }
            }
            else -> null
        }

        if (intentToLaunch == null) return

        isShowing = true
        isLaunching = true
        doLaunch(context, intentToLaunch)
    }

    /** Completely reset all state */
    fun clear() {
        queue.clear()
        isShowing = false
        isLaunching = false
        currentIntent = null
        // shownIdentifiers survives this call. Only resetForNewSession() clears it.
        currentActivity = null
    }

    /**
     * Resets the queue state and forgets which alerts were already shown.
     */
    fun resetForNewSession() {
        clear()
        shownIdentifiers.clear()
    }

    fun isShowingAlert() = isShowing
}
