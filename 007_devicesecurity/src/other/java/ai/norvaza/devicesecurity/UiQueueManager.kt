/*
 * Shows queued intents one at a time, in arrival order. enqueue appends, and starts an intent only
 * when nothing is showing. Each later showNext call starts the next intent. The showNext call that
 * finds the queue empty clears isShowing and runs onAllAlertsFinished. clear drops pending intents
 * without running that callback.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.content.Intent
import android.os.Process

object UiQueueManager {
    private val queue = mutableListOf<Intent>()
    private var isShowing = false

    var onAllAlertsFinished: (() -> Unit)? = null

    fun enqueue(context: Context, intent: Intent) {
        queue.add(intent)
        if (!isShowing) {
            isShowing = true
            showNext(context)
        }
    }

    fun showNext(context: Context) {
        if (queue.isNotEmpty()) {
            val next = queue.removeAt(0)
            context.startActivity(next)
        } else {
            isShowing = false
            onAllAlertsFinished?.invoke()
        }
    }

    fun clear() {
        queue.clear()
        isShowing = false
    }

    fun stopAndExitAll() {
        clear()
        Process.killProcess(Process.myPid())
    }
}
