/*
 * Handles broadcasts for a SenseRaspMonitor. onReceive filters on the action's hash, then confirms
 * the action against a string that decryptString recovers from a stored byte array. One accepted
 * action makes the monitor register its network callback and check Wi-Fi. Another reads a boolean
 * extra, whose name is also decrypted, into the monitor's shared lastAirplaneModeState and reports
 * changes to its eventListener.
 */
package ai.norvaza.devicesecurity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

class SenseRaspReceiver(private val monitor: SenseRaspMonitor) : BroadcastReceiver() {

    // Decrypts data whose first 12 bytes are the IV and the rest AES/GCM ciphertext; on failure calls ProcessUtils.exitProcess(1) and returns null
    private fun decryptString(data: ByteArray): String? {
        // The AES key is split into two parts (placeholder values)
        val keyA = ByteArray(32)
        val keyB = ByteArray(32)
        // XOR-ing the two parts byte by byte gives the AES key
        val key = ByteArray(32)
        // Both parts are 32 bytes, so the XOR gives a 256-bit AES key; this loop runs before the
        // try and so has no catch around it.
        for (i in 0 until 32) {
            key[i] = (keyA[i].toInt() xor keyB[i].toInt()).toByte()
        }
        return try {
            // Input shorter than 12 bytes makes copyOfRange throw into the catch.
            val iv = data.copyOfRange(0, 12)
            val cipherText = data.copyOfRange(12, data.size)
            val keySpec = SecretKeySpec(key, "AES")
            // With a 128-bit tag, the last 16 bytes of cipherText are the tag, so data under 28
            // bytes (12 IV + 16 tag) cannot decrypt; a wrong key or altered byte throws in
            // doFinal.
            val gcmSpec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            val plainText = cipher.doFinal(cipherText)
            String(plainText, charset("UTF-8"))
        } catch (e: Throwable) {
            ProcessUtils.exitProcess(1)
            null
        }
    }

    // Dispatches on the action's hashCode, then compares it with the decrypted action
    override fun onReceive(ctx: Context?, intent: Intent?) {
        intent ?: return
        val action = intent.action ?: return

        // Different strings can share a hash, so the decrypted comparison inside each branch makes
        // the final decision; other hashes are ignored.
        when (action.hashCode()) {
            -1875733435 -> {
                val encodedAction = byteArrayOf(
                    73, 107, -10, -26, -31, -70, -99, -25, -82, -27, 29, 32,
                    -95, -103, 71, -71, 110, 0, -94, 118, 120, 30, 8, -63,
                    -85, -47, -8, 44, -4, -85, 38, -115, -5, -15, 122, -67,
                    -68, 121, 17, 50, 126, 86, -102, -109, 80, -79, 52, -80,
                    -92, 37, -4, -13, 4, 59, -90, 90, 58, -121, -3, -105,
                    -99, -125, 56
                )
                if (action == decryptString(encodedAction)) {
                    monitor.registerNetworkCallback()
                    monitor.checkWifi()
                }
            }
            -1076576821 -> {
                val encodedAction = byteArrayOf(
                    -101, 4, 83, -41, -120, -121, -94, 115, -15, -52, 61, 87,
                    83, -10, -77, 24, 89, 32, 63, -87, -15, -13, -70, 102,
                    -58, -120, -50, -91, -108, 20, 115, 92, -30, -125, 73, -3,
                    -7, -93, 86, 66, 108, -4, 98, 38, 11, -84, -113, 22,
                    41, 97, 91, -20, 62, -59, -64, 11, 34, 121, 97, 42,
                    107, 81, 112
                )
                if (action == decryptString(encodedAction)) {
                    val encodedExtra = byteArrayOf(
                        60, -44, -7, -8, -122, 28, 49, -101, 114, -109, 70,
                        -39, 45, -76, -112, 45, 20, -9, 22, -121, 20, 89,
                        -106, 116, -122, -44, -56, -39, 67, 99, 60, 29, 68
                    )
                    // A missing extra reads as false.
                    val airplaneModeOn = intent.getBooleanExtra(decryptString(encodedExtra), false)
                    // The listener is told only when the airplane mode state is first read or changes
                    if (monitor.lastAirplaneModeState == null || monitor.lastAirplaneModeState != airplaneModeOn) {
                        // State is stored before the listener runs, so the listener sees the new
                        // value.
                        monitor.lastAirplaneModeState = airplaneModeOn
                        monitor.eventListener?.onAirplaneModeDetected(airplaneModeOn)
                    }
                }
            }
        }
    }
}
