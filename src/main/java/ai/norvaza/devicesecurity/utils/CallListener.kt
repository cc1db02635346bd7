package ai.norvaza.devicesecurity.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

/**
 * Listens to the phone's call state and hands each change to [onCallState]: true while a call
 * rings or is active, as [isOnCall] reads it once. The caller checks READ_PHONE_STATE first.
 */
@SuppressLint("MissingPermission")
fun registerCallListener(context: Context, onCallState: (Boolean) -> Unit) {
    // Without a telephony service nothing registers and onCallState is never called.
    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
    // Both ringing and off-hook map to true; only idle maps to false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) =
                onCallState(state != TelephonyManager.CALL_STATE_IDLE)
        }
        // On Android 12 and later the callback runs on the main thread.
        telephony.registerTelephonyCallback(context.mainExecutor, callback)
    } else {
        @Suppress("DEPRECATION")
        val listener = object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                onCallState(state != TelephonyManager.CALL_STATE_IDLE)
        }
        @Suppress("DEPRECATION")
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }
}
