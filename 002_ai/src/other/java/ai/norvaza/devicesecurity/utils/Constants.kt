package ai.norvaza.devicesecurity.utils

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import unnamed.ProcessUtils

object Constants {

    var ipAddress: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var address: String = ""
    var countryCode: String = ""
    var key: String? = ""
    /**
     * Decrypted once, when Constants is first touched. If decryption fails, exit is requested
     * first; `!!` throws if control still returns.
     */
    var apiMode: String = decryptString(
        byteArrayOf(
            49, (-74).toByte(), (-42).toByte(), (-16).toByte(),
            (-88).toByte(), 11, (-101).toByte(), 10,
            (-30).toByte(), (-32).toByte(), 58, 97,
            104, 66, (-61).toByte(), (-71).toByte(),
            (-99).toByte(), 12, (-3).toByte(), 78,
            (-67).toByte(), (-91).toByte(), 114, 33,
            (-110).toByte(), 39, 58, 48,
            (-18).toByte(), 92, 117, (-41).toByte()
        )
    )!!

    // Decrypts a blob made of a 12-byte GCM IV followed by the ciphertext and tag;
    // on any failure the process is told to exit and null is returned.
    @JvmStatic
    private fun decryptString(data: ByteArray): String? {
        // The AES key is the XOR of these two halves
        val keyPartA = ByteArray(32) // placeholder
        val keyPartB = ByteArray(32) // placeholder
        // xor32 runs outside the try, so both halves must hold at least 32 bytes or initialisation
        // throws.
        val key = xor32(keyPartA, keyPartB)
        val decryptedBytes = try {
            // A blob shorter than 12 bytes makes copyOfRange throw, which the catch handles like a
            // bad tag.
            val iv = data.copyOfRange(0, 12)
            val ciphertextWithTag = data.copyOfRange(12, data.size)
            val secretKey = SecretKeySpec(key, "AES")
            // The last 16 bytes of the blob are taken as the tag, so any altered byte fails
            // doFinal.
            val spec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            cipher.doFinal(ciphertextWithTag)
        } catch (e: Throwable) {
            ProcessUtils.exit(1)
            return null
        }
        return String(decryptedBytes, Charsets.UTF_8)
    }

    private fun xor32(x: ByteArray, y: ByteArray): ByteArray =
        ByteArray(32) { i -> (x[i].toInt() xor y[i].toInt()).toByte() }

}
