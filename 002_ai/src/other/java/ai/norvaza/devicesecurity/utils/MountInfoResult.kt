package ai.norvaza.devicesecurity.utils

import unnamed.ProcessUtils
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

/**
 * Result of the mount information check
 */
data class MountInfoResult(
    val success: Boolean,
    val hasAbnormalMounts: Boolean,
    val foundTerms: List<String>,
    val rawContent: String?,
    val error: String? = null
) {
    companion object {
        // AES-GCM payload: the first 12 bytes are the IV, the rest is ciphertext with tag
        private fun decryptString(data: ByteArray): String? {
            // key shares, XOR-ed together to form the AES key
            val k1 = ByteArray(32) // placeholder key share
            val k2 = ByteArray(32) // placeholder key share
            // The AES key exists only as the XOR of both shares.
            val k = ByteArray(32) { k1[it] xor k2[it] }
            return try {
                // Input shorter than 12 bytes makes copyOfRange throw, which lands in the catch
                // and ends the process.
                val iv = data.copyOfRange(0, 12)
                val c = data.copyOfRange(12, data.size)
                val s = SecretKeySpec(k, "AES")
                // The 128-bit length must match the tag appended when encrypting, or doFinal
                // fails.
                val p = GCMParameterSpec(128, iv)
                val ci = Cipher.getInstance("AES/GCM/NoPadding")
                ci.init(Cipher.DECRYPT_MODE, s, p)
                // doFinal checks the tag first, so altered ciphertext or a wrong key throws
                // instead of returning text.
                String(ci.doFinal(c), Charsets.UTF_8)
            } catch (e: Throwable) { ProcessUtils.exit(1); null }
        }
    }
}
