/*
 * Parses a JSON reply into a FetchPackageResponse, reading top-level fields whose names are stored
 * only as AES-GCM encrypted byte arrays. fromJson passes each byte array to decryptKey right
 * before the lookup that needs the name, so every field read depends on that decryption. A failed
 * decryption calls ProcessUtils.exit(1) and hands back a null name. Most fields fall back to a
 * default when missing or of the wrong type; the error text is read only when its field is present
 * and not JSON null.
 */
package ai.norvaza.devicesecurity

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import unnamed.ProcessUtils

/**
 * The data object is never null, because fromJson substitutes an empty JSONObject. The error is
 * null unless the reply carried a non-null error field.
 */
data class FetchPackageResponse(
    val code: String,
    val success: Boolean,
    val message: String,
    val data: JSONObject,
    val error: String? = null
) {


    companion object {

        // Decrypts an AES-GCM encrypted key name laid out as a 12-byte nonce followed by the ciphertext.
        private fun decryptKey(encrypted: ByteArray): String? {
            // Placeholder key halves; XORed together they form the AES key
            val part1 = ByteArray(32)
            val part2 = ByteArray(32)
            // Each key byte is part1 XOR part2 at the same index, so the result is a 32-byte key,
            // which makes the cipher AES-256.
            val xorKey = ByteArray(32) { (part1[it].toInt() xor part2[it].toInt()).toByte() }
            return try {
                // The input must hold at least 12 nonce bytes plus the 16-byte tag. For example, a
                // 40-byte input splits into 12 nonce bytes and 28 ciphertext bytes, and 12 of
                // those are plaintext.
                val nonce = encrypted.copyOfRange(0, 12)
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)
                val secretKey = SecretKeySpec(xorKey, "AES")
                // A 128-bit tag means doFinal treats the last 16 ciphertext bytes as the
                // authentication tag and throws if it does not match.
                val gcmSpec = GCMParameterSpec(128, nonce)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
                val decrypted = cipher.doFinal(ciphertext)
                String(decrypted, Charsets.UTF_8)
            } catch (e: Throwable) {
                // Any failure lands here, including an input shorter than 12 bytes, a wrong key or
                // a tag mismatch. The null below is returned only if exit returns.
                ProcessUtils.exit(1)
                null
            }
        }

        fun fromJson(jsonString: String): FetchPackageResponse {
            val root = JSONObject(jsonString)

            val keyResponseDataBytes = byteArrayOf(0x0F, 0x88.toByte(), 0x40, 0x3F, 0xEA.toByte(), 0x8A.toByte(), 0x89.toByte(), 0x92.toByte(), 0x98.toByte(), 0xC2.toByte(), 0x6A, 0x92.toByte(), 0xA1.toByte(), 0x29, 0x67, 0xB0.toByte(), 0xB3.toByte(), 0xB0.toByte(), 0x6B, 0x5C, 0x18, 0xB9.toByte(), 0xA8.toByte(), 0x72, 0xC5.toByte(), 0x8B.toByte(), 0xF1.toByte(), 0xEF.toByte(), 0x13, 0xAA.toByte(), 0xFE.toByte(), 0xFF.toByte())
            // If the value is missing or is not a JSONObject, an empty JSONObject is used.
            val responseDataObj = root.opt(decryptKey(keyResponseDataBytes)) as? JSONObject ?: JSONObject()

            val keyResponseCodeBytes = byteArrayOf(0x9F.toByte(), 0xBA.toByte(), 0x93.toByte(), 0xC1.toByte(), 0x78, 0x85.toByte(), 0xBA.toByte(), 0x70, 0x54, 0x44, 0xBE.toByte(), 0x87.toByte(), 0x94.toByte(), 0x3C, 0xC6.toByte(), 0xDA.toByte(), 0x3C, 0x11, 0x42, 0x3D, 0xFF.toByte(), 0x14, 0x17, 0x6B, 0x5B, 0x17, 0x1F, 0x89.toByte(), 0x62, 0xE6.toByte(), 0xE0.toByte(), 0xD3.toByte())
            // toString turns a non-string value into text, so the number 200 becomes "200". A
            // missing field gives an empty string.
            val responseCode = root.opt(decryptKey(keyResponseCodeBytes))?.toString() ?: ""

            val keySuccessFlagBytes = byteArrayOf(0x7E, 0xF0.toByte(), 0xDE.toByte(), 0x69, 0x23, 0x3A, 0xD7.toByte(), 0xD5.toByte(), 0xC6.toByte(), 0x91.toByte(), 0xF3.toByte(), 0xEA.toByte(), 0xD9.toByte(), 0x5F, 0x7D, 0xEC.toByte(), 0x83.toByte(), 0x41, 0xDA.toByte(), 0x43, 0xF1.toByte(), 0x9D.toByte(), 0xB8.toByte(), 0x04, 0x8E.toByte(), 0xF7.toByte(), 0x0F, 0xAA.toByte(), 0x3B, 0x7B, 0xCF.toByte(), 0x82.toByte(), 0x61, 0x71, 0xB2.toByte())
            // A missing or non-boolean value gives false.
            val successFlag = root.optBoolean(decryptKey(keySuccessFlagBytes), false)

            val keyMessageBytes = byteArrayOf(0xDE.toByte(), 0x1D, 0x7C, 0xB5.toByte(), 0x55, 0x3E, 0xEB.toByte(), 0x5C, 0xCA.toByte(), 0x08, 0x6E, 0x22, 0x5A, 0xB3.toByte(), 0x69, 0x17, 0xAE.toByte(), 0xA4.toByte(), 0xA9.toByte(), 0xE6.toByte(), 0x00, 0x8E.toByte(), 0x8F.toByte(), 0x89.toByte(), 0x63, 0xCF.toByte(), 0x70, 0xC0.toByte(), 0x89.toByte(), 0x2F, 0x18, 0x03, 0x98.toByte(), 0x99.toByte(), 0x1D)
            val message = root.optString(decryptKey(keyMessageBytes), "")

            val keyErrorMessageBytes = byteArrayOf(
                0x8D.toByte(), 0x8D.toByte(), 0x12, 0x86.toByte(), 0x64, 0x50, 0xD5.toByte(), 0xE5.toByte(), 0x4B, 0xA8.toByte(), 0x1C, 0x1F, 0x77, 0xC0.toByte(), 0x1C, 0xA5.toByte(), 0xE2.toByte(), 0xAB.toByte(), 0x91.toByte(), 0x9E.toByte(), 0x15, 0xB6.toByte(), 0x84.toByte(), 0x09, 0x80.toByte(), 0x64, 0x65, 0x3E, 0x52, 0xAD.toByte(), 0xFC.toByte(), 0xF1.toByte(), 0x29
            )
            // Three checks guard the read: the key must be present, its value must not be JSON
            // null, and only then is getString called. Otherwise error stays null.
            val errorMessage = if (root.has(decryptKey(keyErrorMessageBytes))) {
                // The same bytes as the outer check, so the name is decrypted again for each step
                // rather than reused.
                val keyErrorMessageNullBytes = byteArrayOf(
                    0x8D.toByte(), 0x8D.toByte(), 0x12, 0x86.toByte(), 0x64, 0x50, 0xD5.toByte(), 0xE5.toByte(), 0x4B, 0xA8.toByte(), 0x1C, 0x1F, 0x77, 0xC0.toByte(), 0x1C, 0xA5.toByte(), 0xE2.toByte(), 0xAB.toByte(), 0x91.toByte(), 0x9E.toByte(), 0x15, 0xB6.toByte(), 0x84.toByte(), 0x09, 0x80.toByte(), 0x64, 0x65, 0x3E, 0x52, 0xAD.toByte(), 0xFC.toByte(), 0xF1.toByte(), 0x29
                )
                if (!root.isNull(decryptKey(keyErrorMessageNullBytes))) {
                    val keyErrorMessageValueBytes = byteArrayOf(
                        0x8D.toByte(), 0x8D.toByte(), 0x12, 0x86.toByte(), 0x64, 0x50, 0xD5.toByte(), 0xE5.toByte(), 0x4B, 0xA8.toByte(), 0x1C, 0x1F, 0x77, 0xC0.toByte(), 0x1C, 0xA5.toByte(), 0xE2.toByte(), 0xAB.toByte(), 0x91.toByte(), 0x9E.toByte(), 0x15, 0xB6.toByte(), 0x84.toByte(), 0x09, 0x80.toByte(), 0x64, 0x65, 0x3E, 0x52, 0xAD.toByte(), 0xFC.toByte(), 0xF1.toByte(), 0x29
                    )
                    root.getString(decryptKey(keyErrorMessageValueBytes))
                } else null
            } else null

            return FetchPackageResponse(
                code = responseCode,
                success = successFlag,
                message = message,
                data = responseDataObj,
                error = errorMessage
            )
        }
    }
}
