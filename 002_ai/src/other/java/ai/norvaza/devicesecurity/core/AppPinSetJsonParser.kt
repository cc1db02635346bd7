/*
 * Turns a UTF-8 JSON payload into RemotePinSet records, each holding a pin string, a list of hash
 * strings and an expiry time. The JSON field names are not written as plain literals: each is an
 * encrypted byte array that decryptString turns into a name with AES/GCM at the moment of lookup.
 * parseAll builds every entry in payload order, and parseValid calls it and keeps only unexpired
 * entries. If any name fails to decrypt, the code calls ProcessUtils.exitProcess(1) instead of
 * carrying on.
 */
package ai.norvaza.devicesecurity.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import unnamed.ProcessUtils

object AppPinSetJsonParser {

    // Decrypts an AES/GCM blob laid out as a 12-byte IV followed by the ciphertext and tag.
    private fun ByteArray.decryptString(): String? {
        // A 32-byte key selects AES-256.
        val keyLength = 32

        // The AES key is the XOR of these two halves (placeholder values).
        val keyPart1 = ByteArray(keyLength)

        val keyPart2 = ByteArray(keyLength)

        // Each key byte is the XOR of the matching bytes in the two parts, so the key exists only
        // after this step and neither array holds it directly.
        val key = ByteArray(keyLength) { i ->
            (keyPart1[i].toInt() xor keyPart2[i].toInt()).toByte()
        }

        val plain =
            runCatching {
                // The first 12 bytes are the IV. An input shorter than 12 bytes throws here,
                // inside runCatching, and so takes the same failure path as a bad decryption.
                val iv = copyOfRange(0, 12)
                val cipertText = copyOfRange(12, size)

                val secretKey = SecretKeySpec(key, "AES")
                // The tag is 128 bits long. doFinal checks it and throws if the key, IV or
                // ciphertext do not match, which also lands in getOrElse.
                val gcmSpec = GCMParameterSpec(128, iv)

                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
                }.doFinal(cipertText)
            }.getOrElse {
                // Every decryption failure goes through this call. The return null after it is
                // reached only if the call returns.
                ProcessUtils.exitProcess(1)
                return null
            }

        // The plaintext is decoded as UTF-8 and used directly as a JSON field name.
        return String(plain, Charsets.UTF_8)
    }

    fun parseAll(bytes: ByteArray): List<RemotePinSet> {
        // A malformed payload, or a missing required field further down, throws a JSONException
        // that is not caught here and reaches the caller.
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        val pinSets = root.getJSONArray(
            byteArrayOf(
                0x54,
                0xA7.toByte(),
                0x57,
                0xA9.toByte(),
                0xC5.toByte(),
                0x1A,
                0x9A.toByte(),
                0x16,
                0x8C.toByte(),
                0x23,
                0xB9.toByte(),
                0x3A,
                0x35,
                0xCB.toByte(),
                0x1B,
                0x94.toByte(),
                0xDD.toByte(),
                0x80.toByte(),
                0x22,
                0x75,
                0x46,
                0xAD.toByte(),
                0xF0.toByte(),
                0xED.toByte(),
                0x67,
                0x06,
                0x6D,
                0xA5.toByte(),
                0x87.toByte(),
                0x80.toByte(),
                0x99.toByte(),
                0xFE.toByte(),
                0xC7.toByte(),
                0xAC.toByte(),
                0x66,
            ).decryptString()
        )
        val result = mutableListOf<RemotePinSet>()

        // Entries are read by index, so the result keeps the order of the payload's array.
        for (i in 0 until pinSets.length()) {
            val obj = pinSets.getJSONObject(i)
            // getString requires the field, so an entry without a pin throws instead of being
            // skipped.
            val pin = obj.getString(
                byteArrayOf(
                    0x8F.toByte(),
                    0x8F.toByte(),
                    0x1D,
                    0x4B,
                    0x41,
                    0xB6.toByte(),
                    0xD8.toByte(),
                    0xB2.toByte(),
                    0xA0.toByte(),
                    0x76,
                    0x86.toByte(),
                    0xCE.toByte(),
                    0xE1.toByte(),
                    0x94.toByte(),
                    0x32,
                    0x5E,
                    0x45,
                    0xB8.toByte(),
                    0x15,
                    0x73,
                    0x75,
                    0x25,
                    0x14,
                    0x26,
                    0x86.toByte(),
                    0xBF.toByte(),
                    0xD6.toByte(),
                    0x98.toByte(),
                    0x03,
                    0xB7.toByte(),
                    0xF6.toByte(),
                    0x3A,
                ).decryptString()
            )

            val hashesArray = obj.getJSONArray(
                byteArrayOf(
                    0x2C,
                    0x25,
                    0x2D,
                    0x8B.toByte(),
                    0x66,
                    0xBD.toByte(),
                    0x05,
                    0x77,
                    0x62,
                    0x90.toByte(),
                    0xA4.toByte(),
                    0xE2.toByte(),
                    0x80.toByte(),
                    0xF3.toByte(),
                    0xFD.toByte(),
                    0x0F,
                    0x1A,
                    0xA5.toByte(),
                    0xF1.toByte(),
                    0x0F,
                    0x1F,
                    0x80.toByte(),
                    0x0D,
                    0x45,
                    0xE9.toByte(),
                    0x44,
                    0x02,
                    0xE7.toByte(),
                    0x38,
                    0x18,
                    0x9B.toByte(),
                    0xE9.toByte(),
                ).decryptString()
            )

            val hashes = mutableListOf<String>()
            // Each hash element is read with getString, so the hashes are kept as strings exactly
            // as the payload gives them.
            for (j in 0 until hashesArray.length()) {
                hashes.add(hashesArray.getString(j))
            }

            // optLong falls back to Long.MAX_VALUE when the field is absent, so an entry without
            // an expiry is never filtered out by parseValid.
            val expiresAt = obj.optLong(
                byteArrayOf(
                    0x2A,
                    0x37,
                    0x86.toByte(),
                    0xF2.toByte(),
                    0x93.toByte(),
                    0x4D,
                    0x8B.toByte(),
                    0x18,
                    0x17,
                    0xC4.toByte(),
                    0x41,
                    0x18,
                    0xCB.toByte(),
                    0xED.toByte(),
                    0x17,
                    0x1F,
                    0x56,
                    0x68,
                    0xE2.toByte(),
                    0x78,
                    0x82.toByte(),
                    0xFE.toByte(),
                    0x1C,
                    0xA7.toByte(),
                    0x87.toByte(),
                    0xFD.toByte(),
                    0x94.toByte(),
                    0x5D,
                    0x2C,
                    0xB5.toByte(),
                    0x80.toByte(),
                    0xDC.toByte(),
                    0x83.toByte(),
                    0x3D,
                    0xFA.toByte(),
                    0x61,
                    0xCC.toByte(),
                ).decryptString(),
                Long.MAX_VALUE
            )

            result.add(RemotePinSet(pin, hashes, expiresAt))
        }

        return result
    }

    /**
     * Returns null in two cases: when the payload has no entries, and when every entry has
     * expired, so callers never receive an empty list.
     */
    fun parseValid(bytes: ByteArray): List<RemotePinSet>? {
        val all = parseAll(bytes)

        if (all.isEmpty()) return null

        // Dividing milliseconds by 1000 gives whole seconds, so expiresAt is compared as seconds
        // since the Unix epoch.
        val now = System.currentTimeMillis() / 1000
        // The comparison is strict. With now = 1000, entries expiring at 900 and 1000 are dropped
        // and an entry expiring at 1500 is kept. If only the first two exist, the result is null.
        val valids = all.filter { it.expiresAt > now }
        return valids.ifEmpty { null }
    }
}
