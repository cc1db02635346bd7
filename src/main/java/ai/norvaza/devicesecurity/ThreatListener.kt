/*
 * Turns raw threat callbacks into the flags that Sense holds. Each callback masks the incoming
 * flag with device state captured at construction, or with app lists kept in Sense. It stores the
 * result in a Sense debug field. It then hands that result to Sense.emitIfChanged, along with the
 * matching last-value property and a lambda that forwards to raspListener. Every callback except
 * screen sharing then looks up an alert config by key. It shows the alert when the flag is set, or
 * asks UiQueueManager to resolve it.
 */
package ai.norvaza.devicesecurity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

/**
 * hasSim is a shared box, so its element is read afresh on each callback and writes made through
 * the same Ref are seen; the other three values are fixed at construction.
 */
class ThreatListener(
    private val hasSim: Ref.BooleanRef,
    private val context: Activity,
    private val primaryProfile: Boolean,
    private val fingerprintStatus: Boolean?,
) : SenseRaspThreatListener {
    override fun onSimNotFound(isOn: Boolean) {
        // With isOn true, a missing SIM (element false) gives true, while a present SIM gives
        // false whatever the monitor reports.
        Sense.simNotFoundDebug = isOn && !hasSim.element
        Sense.emitIfChanged(
            Sense.Companion::lastSimNotFoundDebug,
            Sense.simNotFoundDebug,
        ) {
            // Without READ_PHONE_STATE the listener is told false even when the stored flag is
            // true.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Sense.raspListener?.onSimNotFound(it)
            } else {
                Sense.raspListener?.onSimNotFound(false)
            }
        }
        val config = Sense.alertConfigs["sim_not_found_detection"]
        // Without the permission neither showing nor resolving happens, so an alert already queued
        // is left as it is.
        if (config != null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            if (Sense.simNotFoundDebug) {
                showRaspAlert(context, config)
            } else {
                UiQueueManager.resolve(
                    config.identifier,
                    context,
                )
            }
        }
    }

    override fun onSecondaryProfileDetected(isOn: Boolean) {
        // Set when the monitor reports a secondary profile and the start found no primary one.
        Sense.secondaryProfileDebug = isOn && !primaryProfile
        Sense.emitIfChanged(
            Sense.Companion::lastSecondaryProfileDebug,
            Sense.secondaryProfileDebug,
        ) {
            Sense.raspListener?.onSecondaryProfileDetected(it)
        }
        val config = Sense.alertConfigs["secondary_profile_detection"]
        if (config != null) {
            if (Sense.secondaryProfileDebug) {
                showRaspAlert(context, config)
            } else {
                UiQueueManager.resolve(
                    config.identifier,
                    context,
                )
            }
        }
    }

    override fun onScreenSharingAppsDetected(isOn: Boolean) {
        // No masking and no alert lookup here; the raw flag is stored as received.
        Sense.screenSharingAppsDebug = isOn
        Sense.emitIfChanged(
            Sense.Companion::lastScreenSharingAppsDebug,
            Sense.screenSharingAppsDebug,
        ) {
            Sense.raspListener?.onScreenSharingAppsDetected(it)
        }
    }

    override fun onFingerprintChanged(isOn: Boolean) {
        // A null fingerprintStatus counts as false, so the flag stays false unless that status was
        // true.
        Sense.fingerprintChangesDebug = isOn && (fingerprintStatus ?: false)
        Sense.emitIfChanged(
            Sense.Companion::lastFingerprintChangesDebug,
            Sense.fingerprintChangesDebug,
        ) {
            Sense.raspListener?.onFingerprintChanged(it)
        }
        val config = Sense.alertConfigs["fingerprint_changes_detection"]
        if (config != null) {
            if (Sense.fingerprintChangesDebug) {
                showRaspAlert(context, config)
            } else {
                UiQueueManager.resolve(
                    config.identifier,
                    context,
                )
            }
        }
    }

    override fun onMalwareAppsDetected(isOn: Boolean) {
        // A detection counts only when maliciousApps.second is non-empty; for example, isOn true
        // with an empty second gives false. The first part of the pair is what the alert displays.
        Sense.malwareAppsDebug = isOn && Sense.maliciousApps.second.isNotEmpty()
        Sense.emitIfChanged(
            Sense.Companion::lastMalwareAppsDebug,
            Sense.malwareAppsDebug,
        ) {
            Sense.raspListener?.onMalwareAppsDetected(it)
        }
        val config = Sense.alertConfigs["malware_apps_found_detection"]
        if (config != null) {
            if (Sense.malwareAppsDebug) {
                showRaspAlertScreenSharingApps(context, Sense.maliciousApps.first, config)
            } else {
                UiQueueManager.resolve(
                    config.identifier,
                    context,
                )
            }
        }
    }

    override fun onClonedAppsDetected(isOn: Boolean) {
        // Same masking as for malware: an empty clonedApps.second forces false, and
        // clonedApps.first feeds the alert.
        Sense.clonedAppsDebug = isOn && Sense.clonedApps.second.isNotEmpty()
        Sense.emitIfChanged(
            Sense.Companion::lastClonedAppsDebug,
            Sense.clonedAppsDebug,
        ) {
            Sense.raspListener?.onClonedAppsDetected(it)
        }

        val config = Sense.alertConfigs["cloned_apps_found_detection"]
        if (config != null) {
            if (Sense.clonedAppsDebug) {
                showRaspAlertScreenSharingApps(context, Sense.clonedApps.first, config)
            } else {
                UiQueueManager.resolve(
                    config.identifier,
                    context,
                )
            }
        }
    }

    override fun onSimChanged(isOn: Boolean) {
        // The opposite gate to onSimNotFound: a SIM change counts only when a SIM is present.
        Sense.simChangesDebug = isOn && hasSim.element
        Sense.emitIfChanged(
            Sense.Companion::lastSimChangesDebug,
            Sense.simChangesDebug,
        ) {
            Sense.raspListener?.onSimChanged(it)
        }
        val config = Sense.alertConfigs["sim_changes_detection"]
        // Below Android 10 the whole alert step is skipped, though the flag is still stored and
        // passed to emitIfChanged.
        if (config != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Sense.simChangesDebug) {
                showRaspAlert(context, config)
            } else {
                UiQueueManager.resolve(
                    config.identifier,
                    context,
                )
            }
        }
    }
}
