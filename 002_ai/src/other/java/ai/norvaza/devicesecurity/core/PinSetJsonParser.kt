/*
 * Turns a UTF-8 JSON document of remote pin sets into RemotePinSet objects, and can also drop the
 * ones that have expired. parseValid runs parseAll and then filters by the current time. parseAll
 * looks up each JSON field by a name that decryptString produces at run time by AES-GCM decrypting
 * an embedded byte array. If decryption fails, decryptString calls ProcessUtils.exit(1) and does
 * not throw.
 */
package ai.norvaza.devicesecurity.core

import unnamed.ProcessUtils
import java.util.ArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object PinSetJsonParser {

    /**
     * Returns null rather than an empty list in two cases: nothing was parsed, or every set has
     * expired. JSON errors from parseAll propagate to the caller.
     */
    fun parseValid(bytes: ByteArray): List<RemotePinSet>? {
        val all = parseAll(bytes)
        if (all.isEmpty()) return null

        // expiresAt is compared in whole seconds since the epoch. The test is strict, so a set
        // with expiresAt 1000 checked at second 1000 counts as expired.
        val nowSec = System.currentTimeMillis() / 1000
        val valid = all.filter { it.expiresAt > nowSec }
        return valid.ifEmpty { null }
    }

    /**
     * Any org.json lookup on a missing field or a value of the wrong type throws JSONException out
     * of this method, so one bad entry aborts the whole list instead of being skipped.
     */
    fun parseAll(bytes: ByteArray): List<RemotePinSet> {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        val pinSetsKey = decryptString(byteArrayOf(0x88.toByte(), 0x01.toByte(),0x68.toByte(),0x44.toByte(),0x43.toByte(),0xA3.toByte(),0xDD.toByte(),0xA8.toByte(),0xCC.toByte(),0xAB.toByte(),0x68.toByte(),0x44.toByte(),0xE6.toByte(),0xEA.toByte(),0xB5.toByte(),0xBC.toByte(),0x8D.toByte(),0x2E.toByte(),0x70.toByte(),0x2E.toByte(),0x4E.toByte(),0x99.toByte(),0x29.toByte(),0xDC.toByte(),0x6B.toByte(),0x71.toByte(),0x5A.toByte(),0x3F.toByte(),0xF1.toByte(),0x36.toByte(),0x24.toByte(),0xED.toByte(),0xB6.toByte(),0xE3.toByte(),0x1D.toByte()))
        val array = root.getJSONArray(pinSetsKey)

        // The list is sized up front to the array length, because the loop adds exactly one set
        // per element.
        val list = ArrayList<RemotePinSet>(array.length())
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // These three field names are decrypted again on each loop pass. They yield the same
            // strings every time, since the input bytes and the key are fixed.
            val hostKey = decryptString(byteArrayOf(0x0F.toByte(),0xEC.toByte(),0xDD.toByte(),0xAB.toByte(),0x08.toByte(),0x97.toByte(),0xBB.toByte(),0x39.toByte(),0x48.toByte(),0x32.toByte(),0x4A.toByte(),0xFE.toByte(),0x9C.toByte(),0xD0.toByte(),0x1C.toByte(),0xE1.toByte(),0xAE.toByte(),0x0B.toByte(),0xB7.toByte(),0xF9.toByte(),0xCA.toByte(),0xA0.toByte(),0x4B.toByte(),0x1E.toByte(),0x54.toByte(),0x5E.toByte(),0x6A.toByte(),0x7E.toByte(),0x9A.toByte(),0x78.toByte(),0x78.toByte(),0x6A.toByte()))
            val pinsKey = decryptString(byteArrayOf(0x97.toByte(),0xD3.toByte(),0x88.toByte(),0xB5.toByte(),0x4E.toByte(),0x6C.toByte(),0xE4.toByte(),0x02.toByte(),0xB5.toByte(),0x0A.toByte(),0x46.toByte(),0xFF.toByte(),0xA9.toByte(),0x59.toByte(),0xBD.toByte(),0x12.toByte(),0x48.toByte(),0xD6.toByte(),0xFF.toByte(),0x6D.toByte(),0xBB.toByte(),0x78.toByte(),0xB6.toByte(),0x41.toByte(),0x78.toByte(),0x9A.toByte(),0xE3.toByte(),0x60.toByte(),0x12.toByte(),0x4C.toByte(),0x3F.toByte(),0xEA.toByte()))
            val expiresAtKey = decryptString(byteArrayOf(0x5D.toByte(),0x3F.toByte(),0xF5.toByte(),0xAE.toByte(),0x55.toByte(),0x89.toByte(),0x6B.toByte(),0xC6.toByte(),0x56.toByte(),0x50.toByte(),0x14.toByte(),0x00.toByte(),0xB6.toByte(),0x86.toByte(),0x1A.toByte(),0xCC.toByte(),0xD4.toByte(),0x40.toByte(),0xB1.toByte(),0x00.toByte(),0x59.toByte(),0xED.toByte(),0x3B.toByte(),0xA7.toByte(),0xA4.toByte(),0x5D.toByte(),0xDE.toByte(),0x99.toByte(),0xA6.toByte(),0xD5.toByte(),0x60.toByte(),0xD3.toByte(),0x9B.toByte(),0x6F.toByte(),0x8B.toByte(),0x32.toByte(),0xCC.toByte()))

            val host = o.getString(hostKey)
            val pinsArr = o.getJSONArray(pinsKey)
            val pins = ArrayList<String>(pinsArr.length())
            // getString converts each array element to a string.
            for (j in 0 until pinsArr.length()) pins.add(pinsArr.getString(j))

            // A set with no expiry field gets Long.MAX_VALUE, so parseValid always keeps it.
            val expiresAt = o.optLong(expiresAtKey, Long.MAX_VALUE)

            list.add(RemotePinSet(host, pins, expiresAt))
        }
        return list
    }

    // AES-256-GCM; the key is the XOR of two 32-byte arrays.
    // Ciphertext format: [iv (12 bytes)][ciphertext || tag]
    private fun decryptString(bytes: ByteArray): String? {
        return try {
            val keyPart = ByteArray(32) // placeholder key material
            val keyMask = ByteArray(32) // placeholder key material

            // The AES key is rebuilt byte by byte on every call, with k[i] = keyPart[i] xor
            // keyMask[i].
            val k = ByteArray(32) { (keyPart[it].toInt() xor keyMask[it].toInt()).toByte() }
            val iv = bytes.copyOfRange(0, 12)
            // Everything after the IV is passed to doFinal, which checks the 128-bit tag at the
            // end before it returns any plaintext.
            val ct = bytes.copyOfRange(12, bytes.size)

            val spec = SecretKeySpec(k, "AES")
            val gcm = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, spec, gcm)
            val plain = cipher.doFinal(ct)
            String(plain, Charsets.UTF_8)
        } catch (e: Throwable) {
            ProcessUtils.exit(1)
            null
        }
    }
}
