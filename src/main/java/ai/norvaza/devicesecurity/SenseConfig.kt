package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.SensePinningConfig

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import unnamed.ProcessUtils

/**
 * Configuration for a security scan.
 *
 * @property apiKey API key.
 * @property allowGeoLocation Whether geolocation may be collected.
 * @property tag Optional label for this scan context.
 * @property sessionId Optional session identifier.
 * @property metaInfo Optional key-value metadata attached to the scan.
 * @property EXPECTED_APP_SIGNATURES Expected signing certificate fingerprints.
 * @property EXPECTED_PACKAGE_NAME Expected application package name.
 * @property sslPinningConfig Configuration for certificate pinning.
 * @property senseLogConfig Optional logging configuration.
 */
public class SenseConfig(
    public val apiKey: String,
    public val senseInfo: Boolean? = false,
    public val allowGeoLocation: Boolean? = false,
    public val tag: String? = "",
    public val sessionId: String? = "",
    public val metaInfo: MutableMap<String, Any>? = mutableMapOf(),
    val optional: MutableMap<String, Any>? = mutableMapOf(),
    public val EXPECTED_APP_SIGNATURES: List<String>? = null,
    public val EXPECTED_PACKAGE_NAME: String? = "",
    public val sslPinningConfig: SensePinningConfig = SensePinningConfig(),
    public val senseLogConfig: SenseLogConfig? = null
) {
    private companion object {
        /**
         * Expects nonce(12 bytes) || ciphertext + tag(16 bytes) and returns the plaintext as
         * UTF-8.
         */
        private fun decryptString(encrypted: ByteArray): String? {
            // Two-part key, combined by XOR
            val keyA = ByteArray(32)
            val keyB = ByteArray(32)
            // Byte-wise XOR of two 32-byte halves gives a 32-byte key, which selects AES-256.
            val key = ByteArray(32) { i -> (keyA[i].toInt() xor keyB[i].toInt()).toByte() }
            return try {
                // AES-256-GCM
                val nonce = encrypted.copyOfRange(0, 12)
                // The ciphertext keeps the trailing 16-byte tag, which doFinal checks before
                // returning any plaintext.
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)
                val keySpec = SecretKeySpec(key, "AES")
                val gcmSpec = GCMParameterSpec(128, nonce)
                // A new Cipher is created on each call, so concurrent calls never share cipher
                // state.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } catch (e: Throwable) {
                // Every failure, such as a short input, a wrong key or a tampered tag, exits with
                // status 1 and does not surface as an exception.
                ProcessUtils.exitProcess(1) // decryption failed → terminate
                null
            }
        }
    }
}
