package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings

/**
 * Scores the juice-jacking exposure of the device: a USB power source is the cable itself, a USB
 * data function (file or picture transfer, MIDI) opens the storage to whatever is at the other
 * end, and USB debugging opens a shell to it. "HIGH" from 70 points, "MEDIUM" from 30.
 */
fun getUsbRisk(context: Context): UsbRiskResult {
    val reasons = mutableListOf<String>()
    var score = 0
    // With a null receiver this call only returns the last sticky battery intent and registers
    // nothing. A null intent leaves the power check false.
    val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    if (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB) {
        score += 30
        reasons.add("USB power source")
    }
    // The sticky USB state broadcast names each active function as a Boolean extra.
    val usb = context.registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE"))
    if (usb?.getBooleanExtra("connected", false) == true &&
        listOf("mtp", "ptp", "midi").any { usb.getBooleanExtra(it, false) }
    ) {
        score += 30
        reasons.add("USB data connection")
    }
    if (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1) {
        score += 40
        reasons.add("USB debugging enabled")
    }
    // The three weights add to between 0 and 100. For example, USB power plus debugging gives 30 +
    // 40 = 70, which is HIGH, while power and data give 60, which is MEDIUM.
    val level = when {
        score >= 70 -> "HIGH"
        score >= 30 -> "MEDIUM"
        else -> "LOW"
    }
    return UsbRiskResult(score, level, reasons)
}
