/*
 * Holds one process-wide pinning configuration, client id and environment. setConfig stores all
 * three together, and the config and clientId getters throw UninitializedPropertyAccessException
 * until it has run. activePinSets is assigned separately, and pinsFor reads it per host. The
 * initial environment and the getters' error messages come from decryptString, which calls
 * ProcessUtils.exit(1) and returns null if decryption fails.
 */
package ai.norvaza.devicesecurity.core

import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

/**
 * Store for app-provided pin configuration.
 */
object AppPinningState {
    private var cachedConfig: SensePinningConfig? = null

    private var cachedClientId: String? = null

    /**
     * Decrypted once, when the object is first initialized. A null result from the failure path
     * makes !! throw NullPointerException, so that initialization fails.
     */
    var environment: String = decryptString(
        byteArrayOf(
            0x49, 0x52, 0xD1.toByte(), 0xAE.toByte(), 0x26, 0x88.toByte(), 0x5D, 0xAE.toByte(), 0x74, 0x4C,
            0x97.toByte(), 0x4A, 0x5F, 0x8A.toByte(), 0x20, 0x91.toByte(), 0x2F, 0x85.toByte(), 0xA7.toByte(), 0x4E,
            0x38, 0x4C, 0x9A.toByte(), 0x5B, 0x1A, 0x7D, 0xFD.toByte(), 0x0A, 0x31, 0x38,
            0x33, 0xA1.toByte()
        )
    )!!
        private set

    /**
     * Pin sets currently in effect.
     */
    var activePinSets: List<SensePinSet> = emptyList()

    /**
     * The message is decrypted only when this throws, so reads before setConfig pay that cost.
     */
    val config: SensePinningConfig
        get() = cachedConfig ?: throw UninitializedPropertyAccessException(
            decryptString(
                byteArrayOf(
                    0xC9.toByte(), 0xDF.toByte(), 0xF5.toByte(), 0xDC.toByte(), 0xB8.toByte(), 0xAF.toByte(), 0xFD.toByte(), 0x09, 0xA5.toByte(),
                    0x79, 0xFD.toByte(), 0xAD.toByte(), 0x3F, 0x0C, 0xF9.toByte(), 0x37, 0xEC.toByte(),
                    0xC9.toByte(), 0x2D, 0x3A, 0x81.toByte(), 0x94.toByte(), 0x2C, 0x50, 0xEC.toByte(),
                    0x48, 0x57, 0xC7.toByte(), 0x10, 0x68, 0x90.toByte(), 0x92.toByte(), 0x35, 0x42
                )
            )
        )

    val clientId: String
        get() = cachedClientId ?: throw UninitializedPropertyAccessException(
            decryptString(
                byteArrayOf(
                    0xDC.toByte(), 0x6C, 0xF3.toByte(), 0x6D, 0x5A, 0xBA.toByte(), 0xD9.toByte(), 0xA6.toByte(),
                    0x52, 0x42, 0x90.toByte(), 0x4B, 0x31, 0x77, 0x5C, 0x7F,
                    0x93.toByte(), 0xDC.toByte(), 0xF8.toByte(), 0x30, 0x74, 0xEE.toByte(), 0x1D, 0x59,
                    0x93.toByte(), 0xD2.toByte(), 0x04, 0x6F, 0x40, 0x4B, 0xF7.toByte(), 0xA1.toByte(),
                    0xE5.toByte(), 0xD9.toByte(), 0x06, 0xEE.toByte()
                )
            )
        )

    /**
     * Each call overwrites all three values without any check. activePinSets is left unchanged.
     */
    fun setConfig(cfg: SensePinningConfig, clientId: String, environment: String) {
        cachedConfig = cfg
        cachedClientId = clientId
        // Qualified with the object name because the environment parameter shadows the property.
        AppPinningState.environment = environment
    }

    fun pinsFor(host: String): Set<String> {
        // Host match is exact and case-sensitive, and the first matching set wins. An unknown host
        // gives an empty set, and pins ["a","a","b"] yield {"a","b"}.
        return activePinSets.firstOrNull { it.host == host }?.pins?.toSet() ?: emptySet()
    }

    /**
     * Decrypts an AES-GCM blob laid out as a 12-byte nonce followed by ciphertext and tag.
     */
    private fun decryptString(encrypted: ByteArray): String? {
        // Built by XORing the two 32-byte shares byte by byte, which gives an AES-256 key.
        val key = ByteArray(32).apply {
            // The AES key is maskKey XOR patchedKey; both shares are placeholders.
            val maskKey = ByteArray(32)
            val patchedKey = ByteArray(32)

            for (i in maskKey.indices) {
                this[i] = (maskKey[i].toInt() xor patchedKey[i].toInt()).toByte()
            }
        }

        val plaintext = try {
            val nonce = Arrays.copyOfRange(encrypted, 0, 12)
            // For a 32-byte blob, this leaves 20 bytes: 4 bytes of ciphertext plus the 16-byte
            // tag. A blob shorter than 12 bytes makes this throw.
            val ciphertextWithTag = Arrays.copyOfRange(encrypted, 12, encrypted.size)

            val keySpec = SecretKeySpec(key, "AES")
            // 128 is the tag length in bits. doFinal throws if the tag does not verify.
            val gcmSpec = GCMParameterSpec(128, nonce)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)

            cipher.doFinal(ciphertextWithTag)
        } catch (e: Throwable) {
            ProcessUtils.exit(1)
            return null
        }
        return String(plaintext, Charsets.UTF_8)
    }
}
