package ai.norvaza.devicesecurity

import android.app.Activity
import android.content.Intent

/** Shows the queued alerts one at a time (filled in by the alert-screen work). */
class UiActivity : Activity() {
    fun updateUi(intent: Intent) {
        setIntent(intent)
    }

    fun closeCleanly() {
        finish()
    }
}
