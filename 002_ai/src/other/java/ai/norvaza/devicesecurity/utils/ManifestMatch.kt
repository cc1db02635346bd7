/*
 * Holds a package name with its matched permission and action names, plus a private helper that
 * decrypts a nonce-prefixed AES-GCM byte array into a UTF-8 string, returning null on any failure.
 */
package ai.norvaza.devicesecurity.utils

import unnamed.ProcessUtils
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

data class ManifestMatch(
    val packageName: String,
    val matchedPermission: String?,
    val matchedActions: List<String>,
) {
    companion object {
        private fun decryptString(encrypted: ByteArray): String? {
            // Placeholder key halves; the AES key is their XOR
            val k1 = ByteArray(32)
            val k2 = ByteArray(32)
            // Each key byte is the XOR of the two halves at the same index.
            val keyBytes = ByteArray(32) { i -> (k1[i].toInt() xor k2[i].toInt()).toByte() }
            return try {
                // The first 12 bytes are the nonce; the rest is ciphertext followed by the 16-byte
                // tag.
                val nonce = encrypted.copyOfRange(0, 12)
                val cipherText = encrypted.copyOfRange(12, encrypted.size)
                
                val secretKey: SecretKeySpec = SecretKeySpec(keyBytes, "AES")
                // With a 128-bit tag, doFinal throws if authentication fails.
                val spec: GCMParameterSpec = GCMParameterSpec(128, nonce)
                
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                val plainText = cipher.doFinal(cipherText)
                
                String(plainText, Charsets.UTF_8)
            } catch (e: Throwable) {
                // Short input, a wrong key or a bad tag all reach here: failure code 1 is
                // reported, then null is returned.
                ProcessUtils.handleFailure(1)
                null
            }
        }
    }
}
