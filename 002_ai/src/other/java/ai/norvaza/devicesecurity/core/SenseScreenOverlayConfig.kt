/*
 * Holds the settings for a screen overlay: its style, a solid colour, a blur radius and a
 * downscale factor. The companion adds a private helper that turns a blob holding an IV, then
 * AES-GCM ciphertext, into a UTF-8 string.
 */
package ai.norvaza.devicesecurity.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

data class SenseScreenOverlayConfig(
    val style: SenseOverlayStyle = SenseOverlayStyle.SOLID,
    val solidColor: Int = 0xFF000000.toInt(),
    val blurRadius: Int = 20,
    val downscaleFactor: Float = 0.15f
){
    companion object{
        // The AES key is the XOR of these two parts
        private val KEY_PART_A = ByteArray(32) // placeholder
        private val KEY_PART_B = ByteArray(32) // placeholder

        // Input layout: 12-byte GCM IV followed by ciphertext and tag
        private fun decrypt(encrypted: ByteArray): String? {
            // XORs the parts byte by byte into a 32-byte AES-256 key, so each part needs at least
            // 32 bytes.
            val keyBytes = ByteArray(32) { (KEY_PART_A[it].toInt() xor KEY_PART_B[it].toInt()).toByte() }
            return runCatching {
                // Input under 12 bytes throws here, and the throw reaches getOrElse.
                val iv = encrypted.copyOfRange(0, 12)
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)
                val spec = SecretKeySpec(keyBytes, "AES")
                val gcm = GCMParameterSpec(128, iv)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, spec, gcm)
                // A wrong key or altered bytes fail the 128-bit tag check and throw.
                val result = cipher.doFinal(ciphertext)
                String(result, Charsets.UTF_8)
            }.getOrElse {
                // Every failure in the block comes here, and null is returned only if this call
                // returns.
                ProcessUtils.exitProcess(1)
                return null
            }
        }
    }
}
