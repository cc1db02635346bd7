/*
 * Gates Android info-level logging behind a volatile flag set from SenseLogConfig. Messages are
 * written under a tag recovered by AES-GCM decryption of an embedded byte array. Nothing is logged
 * until init runs with enable set to true. A failed decryption terminates the process through
 * ProcessUtils.exitProcess(1).
 */
package ai.norvaza.devicesecurity

import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

object SenseLog {

    /**
     * Volatile so a value written by init on one thread is seen by v on other threads without
     * locking.
     */
    @Volatile
    private var enabled = false

    // Encrypted log tag (12-byte IV followed by ciphertext and GCM tag)
    private val tagData = byteArrayOf(
        28, 8, 124, -113, 4, -126, -85, -89, -16, 66, 84, 90, -4, -102, 7, -84,
        122, -91, -93, -75, 37, -120, 13, 115, 101, -58, -84, -114, 35, -17, -3, 61,
        14, 106, 84, -127, -45, -56, 74, 73
    )

    /**
     * Computed when the object is first initialized, so a failing decrypt exits the process on
     * first access to SenseLog.
     */
    private val label = decrypt(tagData)

    val isEnabled: Boolean
        get() = enabled

    /**
     * Only a false-to-true change logs the message; a repeated enable logs nothing, and enable
     * being null or false turns logging off.
     */
    fun init(config: SenseLogConfig) {
        val wasEnabled = enabled
        enabled = config.enable == true
        if (enabled && !wasEnabled) {
            Log.i(
                decrypt(tagData),
                decrypt(
                    byteArrayOf(
                        -91, 95, -57, 42, 39, 75, 73, 29, 47, -35, -109, -90, 48, -44, -106, 12,
                        12, -52, -16, -122, -38, 85, 56, -14, 110, 55, 102, -25, -90, 20, -43, 117,
                        -79, 68, -127, 18, -127, -113, 3, -29, 63, -108, 68, 32
                    )
                ).orEmpty()
            )
        }
    }

    /**
     * The first 12 bytes are the GCM nonce and the rest is ciphertext plus a 128-bit tag; an input
     * shorter than 12 bytes throws in copyOfRange and takes the exit path.
     */
    private fun decrypt(dataWithIv: ByteArray): String? {
        val plain = dataWithIv
        // Key material is split into two halves that are XOR-ed together
        val keyPartA = ByteArray(32) // placeholder key material
        val keyPartB = ByteArray(32) // placeholder key material
        // Each key byte is the XOR of the matching bytes of the two parts, giving a 32-byte key,
        // which selects AES-256.
        val aesGcmKey = ByteArray(32) { i ->
            (keyPartA[i].toInt() xor keyPartB[i].toInt()).toByte()
        }
        return try {
            val iv = plain.copyOfRange(0, 12)
            val encryptedData = plain.copyOfRange(12, plain.size)
            val secretKey = SecretKeySpec(aesGcmKey, "AES")
            val spec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            cipher.doFinal(encryptedData).toString(Charsets.UTF_8)
        } catch (_: Throwable) {
            // The null below is returned only if exitProcess comes back; init turns it into an
            // empty string through orEmpty.
            ProcessUtils.exitProcess(1)
            null
        }
    }

    /**
     * Null messages are dropped, and the tag is decrypted again on every call.
     */
    internal fun v(msg: String?) {
        if (enabled && msg != null) Log.i(decrypt(tagData), msg)
    }
}
