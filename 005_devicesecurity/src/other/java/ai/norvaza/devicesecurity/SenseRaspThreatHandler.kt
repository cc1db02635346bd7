/*
 * Turns raw threat callbacks into final flags by combining each one with device state given at
 * construction, then stores the flag in a shared Sense field. Each flag goes to emitIfChanged
 * together with a reference to its matching last-value field, and the lambda forwards the value it
 * receives to raspListener. Most callbacks then look up an alert config by key. When a config
 * exists, a true flag shows an alert and a false flag resolves the alert by its identifier.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.Sense.Companion.alertConfigs
import ai.norvaza.devicesecurity.Sense.Companion.clonedApps
import ai.norvaza.devicesecurity.Sense.Companion.clonedAppsDebug
import ai.norvaza.devicesecurity.Sense.Companion.emitIfChanged
import ai.norvaza.devicesecurity.Sense.Companion.fingerprintChangesDebug
import ai.norvaza.devicesecurity.Sense.Companion.maliciousApps
import ai.norvaza.devicesecurity.Sense.Companion.malwareAppsDebug
import ai.norvaza.devicesecurity.Sense.Companion.raspListener
import ai.norvaza.devicesecurity.Sense.Companion.screenSharingAppsDebug
import ai.norvaza.devicesecurity.Sense.Companion.secondaryProfileDebug
import ai.norvaza.devicesecurity.Sense.Companion.simChangesDebug
import ai.norvaza.devicesecurity.Sense.Companion.simNotFoundDebug
import android.Manifest.permission
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

/**
 * hasSim is a mutable box, so the SIM callbacks read its value at call time, not at construction;
 * a fingerprintStatus of null or false suppresses fingerprint changes.
 */
internal class SenseRaspThreatHandler(
    private val hasSim: Ref.BooleanRef,
    private val context: Activity,
    private val primaryProfile: Boolean,
    private val fingerprintStatus: Boolean?
) : SenseRaspThreatListener {

    override fun onSimNotFound(isOn: Boolean) {
        // Reports a missing SIM only when the monitor says so and hasSim is false; for example,
        // isOn true with hasSim false gives true.
        simNotFoundDebug = isOn && !hasSim.element

        emitIfChanged(Sense.Companion::lastSimNotFoundDebug, simNotFoundDebug) {
            // Without READ_PHONE_STATE the listener is told false, whatever the computed flag is.
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE)) {
                raspListener?.onSimNotFound(it)
            } else {
                raspListener?.onSimNotFound(false)
            }
        }

        alertConfigs["sim_not_found_detection"]?.let {
            // Without the permission the alert is neither shown nor resolved.
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE)) {
                if (simNotFoundDebug) {
                    showRaspAlert(context, it)
                } else {
                    UiQueueManager.resolve(it.identifier, context)
                }
            }
        }
    }

    override fun onSecondaryProfileDetected(isOn: Boolean) {
        // A secondary profile counts when the monitor reports one and this is not the primary
        // profile.
        secondaryProfileDebug = isOn && !primaryProfile

        emitIfChanged(Sense.Companion::lastSecondaryProfileDebug, secondaryProfileDebug) {
            raspListener?.onSecondaryProfileDetected(it)
        }

        alertConfigs["secondary_profile_detection"]?.let {
            if (secondaryProfileDebug) {
                showRaspAlert(context, it)
            } else {
                UiQueueManager.resolve(it.identifier, context)
            }
        }
    }

    override fun onScreenSharingAppsDetected(isOn: Boolean) {
        // Screen sharing has no extra condition and no alert config lookup.
        screenSharingAppsDebug = isOn
        emitIfChanged(
            Sense.Companion::lastScreenSharingAppsDebug,
            screenSharingAppsDebug
        ) {
            raspListener?.onScreenSharingAppsDetected(it)
        }
    }

    override fun onFingerprintChanged(isOn: Boolean) {
        // Comparing to true means a null fingerprintStatus behaves like false and keeps the flag
        // false.
        fingerprintChangesDebug = isOn && fingerprintStatus == true
        emitIfChanged(
            Sense.Companion::lastFingerprintChangesDebug,
            fingerprintChangesDebug
        ) {
            raspListener?.onFingerprintChanged(it)
        }

        alertConfigs["fingerprint_changes_detection"]?.let {
            if (fingerprintChangesDebug) {
                showRaspAlert(context, it)
            } else {
                UiQueueManager.resolve(it.identifier, context)
            }
        }
    }

    override fun onMalwareAppsDetected(isOn: Boolean) {
        // The flag also needs a non-empty second element; for example, isOn true with an empty one
        // gives false and resolves the alert.
        malwareAppsDebug = isOn && !maliciousApps.second.isEmpty()
        emitIfChanged(
            Sense.Companion::lastMalwareAppsDebug,
            malwareAppsDebug
        ) {
            raspListener?.onMalwareAppsDetected(it)
        }

        alertConfigs["malware_apps_found_detection"]?.let {
            if (malwareAppsDebug) {
                // The pair's first element is what gets passed to the alert.
                showRaspAlertScreenSharingApps(context, maliciousApps.first, it)
            } else {
                UiQueueManager.resolve(it.identifier, context)
            }
        }
    }

    override fun onClonedAppsDetected(isOn: Boolean) {
        // This follows the same rule as malware: isOn alone is not enough without entries in
        // clonedApps.second.
        clonedAppsDebug = isOn && !clonedApps.second.isEmpty()
        emitIfChanged(
            Sense.Companion::lastClonedAppsDebug,
            clonedAppsDebug
        ) {
            raspListener?.onClonedAppsDetected(it)
        }
        alertConfigs["cloned_apps_found_detection"]?.let {
            if (clonedAppsDebug) {
                showRaspAlertScreenSharingApps(context, clonedApps.first, it)
            } else {
                UiQueueManager.resolve(it.identifier, context)
            }
        }
    }

    override fun onSimChanged(isOn: Boolean) {
        // A SIM change counts only while hasSim is true.
        simChangesDebug = isOn && hasSim.element
        emitIfChanged(Sense.Companion::lastSimChangesDebug, simChangesDebug) {
            raspListener?.onSimChanged(it)
        }

        alertConfigs["sim_changes_detection"]?.let {
            // Below API 29 the listener is still notified, but the alert is neither shown nor
            // resolved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (simChangesDebug) {
                    showRaspAlert(context, it)
                } else {
                    UiQueueManager.resolve(it.identifier, context)
                }
            }
        }
    }
}
