/*
 * Keeps UiQueueManager pointed at the current foreground activity and restarts pending or showing
 * alerts whenever any activity resumes.
 */
package ai.norvaza.devicesecurity

import android.app.Activity
import android.app.Application
import android.os.Bundle

class UiLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        // UiActivity is never stored as host, so the host stays a non-UiActivity screen.
        if (activity !is UiActivity) {
            UiQueueManager.hostActivity = activity
        }
        if (UiQueueManager.getQueue().isNotEmpty() || UiQueueManager.isShowingAlert) {
            UiQueueManager.checkAndStart(activity)
        }
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the destroyed activity is the stored host, since an earlier activity's
        // destroy can arrive after the next one has resumed.
        if (UiQueueManager.hostActivity == activity) {
            UiQueueManager.hostActivity = null
        }
    }
}
