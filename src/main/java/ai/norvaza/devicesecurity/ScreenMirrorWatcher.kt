/*
 * Polls screen-mirroring status every two seconds while the calling coroutine is active, after
 * filling Sense.deviceDetails and its tutSenseIdentifier. Each pass reads ScreenShield status on
 * the IO dispatcher, stores it in Sense.isScreenMirrored, shows the screen_mirroring alert if its
 * config is stored, tells raspListener through emitIfChanged and copies the flag into the nested
 * device map.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.getDetails
import ai.norvaza.devicesecurity.utils.ScreenShield
import ai.norvaza.devicesecurity.utils.btoa
import ai.norvaza.devicesecurity.utils.getTutSenseIdentifier
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.watchScreenMirroring(activity: Activity, initData: SenseConfig) {
    Sense.deviceDetails = getDetails(activity)
    Sense.deviceDetails?.set("tutSenseIdentifier", getTutSenseIdentifier(activity, btoa(initData.apiKey)))

    while (isActive) {
        val status = withContext(Dispatchers.IO) {
            ScreenShield.getStatus(activity)
        }

        Sense.isScreenMirrored = status.isConfirmedAttack
        if (Sense.isScreenMirrored) {
            val config = Sense.alertConfigs["screen_mirroring"]
            if (config != null) {
                handleButtonsAndShowUI(
                    ctx = activity,
                    identifier = config.identifier,
                    containerIcon = config.containerIcon,
                    items = config.buttons,
                    headingLabel = config.headingLabel,
                    headingColor = config.headingColor,
                    contentLabel = config.contentLabel,
                    contentColor = config.contentColor,
                    showView = config.showView,
                    bgColor = config.bgColor,
                    borderRadius = config.borderRadius,
                    padding = config.padding,
                    spacing = config.spacing,
                    overlaySkip = config.overlaySkip
                )
            }
            // Removed on every mirrored pass, even when absent, so the alert UI is built only on
            // the first mirrored pass after a config is stored.
            Sense.alertConfigs.remove("screen_mirroring")
        }

        // Passes the property reference rather than its value, so emitIfChanged can read and
        // update lastScreenMirrored; with no listener nothing is called.
        Sense.raspListener?.let { listener ->
            Sense.emitIfChanged(
                Sense::lastScreenMirrored,
                Sense.isScreenMirrored
            ) { mirrored ->
                listener.onScreenMirroringDetected(mirrored)
            }
        }

        (Sense.deviceDetails?.get("device") as? MutableMap<String, Any>)
            ?.set("screenBeingMirrored", Sense.isScreenMirrored)

        // delay is cancellable, so cancelling the scope ends the loop here or at the isActive
        // check.
        delay(2000)
    }
}
