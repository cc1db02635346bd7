package ai.norvaza.devicesecurity.core

import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

data class RemotePinSet(
    val host: String,
    val pins: List<String>,
    val expiresAt: Long
) {

    companion object {
        // Decrypts nonce (12 bytes) + ciphertext with AES-GCM; on failure signals ProcessUtils and returns null.
        private fun decryptAesGcm(data: ByteArray): String? {
            // The key is kept as two halves that are combined by XOR.
            val k1 = ByteArray(32)
            val k2 = ByteArray(32)
            // zip stops at the shorter array; both halves are 32 bytes, so the key is 32 bytes
            // (AES-256).
            val finalKey = k1.zip(k2) { a, b -> (a.toInt() xor b.toInt()).toByte() }.toByteArray()

            return try {
                // Input shorter than 12 bytes makes copyOfRange throw, which the catch below
                // handles.
                val nonce = data.copyOfRange(0, 12)
                val ciphertext = data.copyOfRange(12, data.size)

                val aesKey = SecretKeySpec(finalKey, "AES")
                // doFinal checks the 16-byte tag at the end of ciphertext and throws if the data
                // was altered.
                val spec = GCMParameterSpec(128, nonce)

                val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey, spec)
                String(cipher.doFinal(ciphertext))
            } catch (e: Throwable) {
                ProcessUtils.exit(1)
                null
            }
        }
    }
}
