/*
 * Wraps one string payload and builds it from JSON, where the name of the JSON field to read is
 * itself kept as an AES-GCM encrypted byte blob. The init block and fromJson both pass blobs
 * through the same decryption routine, which exists twice: one private copy on the instance and
 * one on the companion. Several of those calls discard their result, so their only effect is to
 * reach the exit path when decryption fails. fromJson parses the text, decrypts the field name,
 * reads that string field and hands it to the constructor, which runs init once more.
 */
package ai.norvaza.devicesecurity

import java.nio.charset.StandardCharsets
import java.security.Key
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

import unnamed.ProcessUtils

/**
 * data holds the string read from the JSON; because this is a data class, equality, hashCode and
 * toString all rest on this one value.
 */
data class requestData(
    val data: String
) {
    
    /**
     * Runs on every construction, including the one at the end of fromJson; the decrypted text is
     * thrown away, so it only decides whether construction reaches the exit path.
     */
    init {
        val obfuscatedKey = byteArrayOf(0x6B.toByte(), 0x8A.toByte(), 0x71.toByte(), 0xE2.toByte(), 0x8B.toByte(),
            0xC6.toByte(), 0xA6.toByte(), 0xDC.toByte(), 0xEA.toByte(), 0x03.toByte(),
            0xF1.toByte(), 0x26.toByte(), 0x7A.toByte(), 0x22.toByte(), 0x51.toByte(),
            0xBA.toByte(), 0xCF.toByte(), 0x6E.toByte(), 0x99.toByte(), 0x38.toByte(),
            0x84.toByte(), 0xBA.toByte(), 0x1B.toByte(), 0x04.toByte(), 0x38.toByte(),
            0xEF.toByte(), 0x47.toByte(), 0x7E.toByte(), 0x60.toByte(), 0xF2.toByte(),
            0x7C.toByte(), 0x64.toByte())
        decryptString(obfuscatedKey)
    }

    // Decrypts an AES-GCM blob whose first 12 bytes are the IV; exits the process on failure.
    private fun decryptString(encryptedData: ByteArray): String? {
        // Placeholder key halves; the AES key is their XOR.
        val obfuscatedKey = ByteArray(32)
        val obfuscatedMask = ByteArray(32)
        val KEY = ByteArray(32)
        // Builds the 32-byte AES-256 key one byte at a time; toInt sign-extends each byte and
        // toByte keeps the low eight bits, so the XOR result is exact.
        for (i in 0..31) {
            KEY[i] = (obfuscatedKey[i].toInt() xor obfuscatedMask[i].toInt()).toByte()
        }
        return try {
            // The blob is the IV followed by the ciphertext with its 16-byte tag. A 32-byte blob
            // gives a 12-byte IV and a 20-byte body, which leaves 4 plaintext bytes. A blob under
            // 12 bytes makes the next copyOfRange throw, and the catch handles it.
            val iv = Arrays.copyOfRange(encryptedData, 0, 12)
            val ciphertext = Arrays.copyOfRange(encryptedData, 12, encryptedData.size)
            val key: Key = SecretKeySpec(KEY, "AES")
            // The 128-bit tag length must match the one used when encrypting, or doFinal fails tag
            // verification.
            val spec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            val plainBytes = cipher.doFinal(ciphertext)
            String(plainBytes, StandardCharsets.UTF_8)
        } catch (e: Throwable) {
            ProcessUtils.exitProcess(1)
            null
        }
    }

    companion object {
        fun fromJson(jsonString: String): requestData {
            val obfuscatedKey = byteArrayOf(0x7F.toByte(), 0x2E.toByte(), 0xF7.toByte(), 0x4A.toByte(), 0xDF.toByte(),
                0x05.toByte(), 0xA9.toByte(), 0xF5.toByte(), 0xF7.toByte(), 0x48.toByte(),
                0x71.toByte(), 0xB7.toByte(), 0xA1.toByte(), 0x10.toByte(), 0xFB.toByte(),
                0x1E.toByte(), 0x64.toByte(), 0xA9.toByte(), 0xF1.toByte(), 0x92.toByte(),
                0xEA.toByte(), 0x9A.toByte(), 0x29.toByte(), 0xA5.toByte(), 0x38.toByte(),
                0x80.toByte(), 0xAC.toByte(), 0xA2.toByte(), 0x4B.toByte(), 0x11.toByte(),
                0x87.toByte(), 0xC9.toByte(), 0xD3.toByte(), 0xC9.toByte(), 0xA6.toByte(),
                0xE7.toByte(), 0xFA.toByte(), 0x47.toByte())
            // The result is unused; this call only checks that the blob decrypts.
            decryptString(obfuscatedKey)
            // Malformed text makes JSONObject throw JSONException outside any try, so the
            // exception reaches the caller instead of the exit path.
            val jsonObject = JSONObject(jsonString)

            val obfuscatedData = byteArrayOf(0xFD.toByte(), 0x5A.toByte(), 0x1D.toByte(), 0xF0.toByte(), 0xB6.toByte(),
                0x08.toByte(), 0xDE.toByte(), 0x64.toByte(), 0x8B.toByte(), 0x83.toByte(),
                0x75.toByte(), 0xB3.toByte(), 0x54.toByte(), 0xD9.toByte(), 0xF9.toByte(),
                0x36.toByte(), 0x71.toByte(), 0x50.toByte(), 0x51.toByte(), 0xF1.toByte(),
                0x29.toByte(), 0x85.toByte(), 0x16.toByte(), 0x0A.toByte(), 0xB3.toByte(),
                0x4C.toByte(), 0x7A.toByte(), 0xD4.toByte(), 0x33.toByte(), 0x7D.toByte(),
                0x70.toByte(), 0x73.toByte())
            // rawDataKey is the name of the field to read; getString throws JSONException if no
            // field has that name.
            val rawDataKey = decryptString(obfuscatedData)
            val rawString = jsonObject.getString(rawDataKey)

            val obfuscatedKey2 = byteArrayOf(0x24.toByte(), 0x7C.toByte(), 0xA2.toByte(), 0xB8.toByte(), 0xE7.toByte(),
                0x34.toByte(), 0x3D.toByte(), 0x45.toByte(), 0xC9.toByte(), 0x42.toByte(),
                0xE1.toByte(), 0xC6.toByte(), 0xF1.toByte(), 0x3F.toByte(), 0x57.toByte(),
                0xEF.toByte(), 0x08.toByte(), 0xC6.toByte(), 0x0D.toByte(), 0x85.toByte(),
                0xF7.toByte(), 0x6C.toByte(), 0x46.toByte(), 0x5B.toByte(), 0x12.toByte(),
                0xF5.toByte(), 0x86.toByte(), 0xDE.toByte(), 0x13.toByte(), 0xB2.toByte(),
                0xD2.toByte(), 0xC3.toByte(), 0x62.toByte(), 0x81.toByte(), 0x70.toByte(),
                0x93.toByte(), 0x37.toByte(), 0x28.toByte(), 0x09.toByte(), 0x2A.toByte(),
                0x64.toByte(), 0x23.toByte(), 0x51.toByte(), 0x8A.toByte(), 0xCF.toByte(),
                0x76.toByte(), 0xDA.toByte(), 0x7D.toByte(), 0x9C.toByte(), 0xB6.toByte())
            // Another check-only decryption. It runs after the field has been read, so a JSON
            // failure above stops before it.
            decryptString(obfuscatedKey2)
            return requestData(rawString)
        }

        // Decrypts an AES-GCM blob whose first 12 bytes are the IV; exits the process on failure.
        private fun decryptString(encryptedData: ByteArray): String? {
            // Placeholder key halves; the AES key is their XOR.
            val obfuscatedKey = ByteArray(32)
            // Duplicates the instance routine because the companion has no instance on which to
            // call the private one.
            val obfuscatedMask = ByteArray(32)
            val KEY = ByteArray(32)
            for (i in 0..31) {
                KEY[i] = (obfuscatedKey[i].toInt() xor obfuscatedMask[i].toInt()).toByte()
            }
            return try {
                val iv = Arrays.copyOfRange(encryptedData, 0, 12)
                val ciphertext = Arrays.copyOfRange(encryptedData, 12, encryptedData.size)
                val key: Key = SecretKeySpec(KEY, "AES")
                val spec = GCMParameterSpec(128, iv)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, spec)
                val plainBytes = cipher.doFinal(ciphertext)
                String(plainBytes, StandardCharsets.UTF_8)
            } catch (e: Throwable) {
                ProcessUtils.exitProcess(1)
                null
            }
        }
    }
}
