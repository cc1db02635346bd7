/*
 * Builds this exception's message at construction by decrypting a fixed byte array with AES-GCM in
 * the companion object. buildMessage passes the array to decryptMessage, which takes the first 12
 * bytes as the nonce, derives the key from two 32-byte arrays and returns the UTF-8 text. On any
 * failure it calls ProcessUtils.exitProcess(1).
 */
package ai.norvaza.devicesecurity

import unnamed.ProcessUtils

import java.io.IOException

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Signals a runtime integrity violation.
 *
 * The message is decrypted when the exception is created.
 */
public class RuntimeIntegrityException : IOException(buildMessage()) {
    /**
     * The message must come from the companion because the superclass constructor argument is
     * evaluated before any instance exists.
     */
    private companion object {
        private fun buildMessage(): String? = decryptMessage(
            byteArrayOf(
                -16, -128, -72, 32, -21, 99, 105, -83, 55, -128, 93, 85, -65, -8, -22, 43, 87, -5, -63, -49, 48, 16, 120, 58, -116, -100, -111, -45, 111, 46, -12, -55, -100, 16, 12, 95, 15, -84, 85, -55, 11, -70, -99, -72, 93, -32, 112, 70, 112, 120, -117, -78, -124, -12, -60, -99, 123, -117, 65, 36, 117, 112, 38, -118, 84
            )
        )

        /**
         * Input must hold at least 12 bytes; for example, 40 bytes give a 12-byte nonce, a 28-byte
         * ciphertext and 12 plaintext bytes once the 16-byte tag is removed.
         */
        private fun decryptMessage(encrypted: ByteArray): String? {
            // Two-part key, combined by XOR
            val keyA = ByteArray(32)
            val keyB = ByteArray(32)
            val key = ByteArray(32) { i -> (keyA[i].toInt() xor keyB[i].toInt()).toByte() }
            return try {
                // AES-256-GCM — nonce(12 bytes) || ciphertext + tag(16 bytes)
                val nonce = encrypted.copyOfRange(0, 12)
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)
                val keySpec = SecretKeySpec(key, "AES")
                // 128 is the tag length in bits and matches the 16 trailing bytes.
                val gcmSpec = GCMParameterSpec(128, nonce)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                // doFinal checks the tag first and throws on mismatch, so altered bytes never
                // yield text.
                String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } catch (e: Throwable) {
                ProcessUtils.exitProcess(1) // decryption failed → terminate
                // Reached only if the exit call returns, leaving the exception with a null
                // message.
                null
            }
        }
    }
}
