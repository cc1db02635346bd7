package ai.norvaza.devicesecurity.core

import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * Validates server certificate chains against the public key pins known for each host.
 *
 * Supports multiple pins per host.
 */
object AppPinValidator {

    private fun publicKeyPin(cert: X509Certificate): String {
        // Derived from the encoded public key only, so it does not depend on the key algorithm.

        /**
         * AES-GCM encrypted string: 12-byte IV followed by ciphertext and tag.
         */
        val encryptedValue: ByteArray = byteArrayOf(
            0x40, 0x6D, 0xE2.toByte(), 0xFD.toByte(), 0xE1.toByte(), 0xD7.toByte(), 0x0D, 0xD2.toByte(),
            0xC4.toByte(), 0xBE.toByte(), 0xE2.toByte(), 0x28, 0x2C, 0x0E, 0x4B, 0xCA.toByte(),
            0x52, 0xDF.toByte(), 0x67, 0x0A, 0xB0.toByte(), 0x87.toByte(), 0x35, 0x67,
            0xC1.toByte(), 0x8D.toByte(), 0xEF.toByte(), 0x64, 0xB0.toByte(), 0x14, 0xAD.toByte(), 0xC4.toByte(),
            0xBA.toByte(), 0xB4.toByte(), 0x44
        )

        /**
         * Decrypts an AES-GCM encrypted string. The 32-byte key is the XOR of keyPartA and keyPartB.
         * Exits the process if decryption fails.
         */
        fun decryptString(encrypted: ByteArray): String? {
            // Key material placeholders.
            val keyPartA = ByteArray(32)
            val keyPartB = ByteArray(32)
            // Each key byte is the XOR of the matching bytes in both parts, giving a 32-byte key.
            val key = ByteArray(keyPartA.size) { idx -> (keyPartA[idx].toInt() xor keyPartB[idx].toInt()).toByte() }
            return try {
                val iv = java.util.Arrays.copyOfRange(encrypted, 0, 12)
                val ciphertext = java.util.Arrays.copyOfRange(encrypted, 12, encrypted.size)
                val keySpec = javax.crypto.spec.SecretKeySpec(key, "AES")
                val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                // A 128-bit tag length means the last 16 bytes of the ciphertext are the tag;
                // input shorter than 28 bytes cannot decrypt.
                val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, iv)
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } catch (t: Throwable) {
                // Any decryption failure, including a tag mismatch from altered bytes or a wrong
                // key, ends the process instead of returning, so the null after it is never used
                // as a digest name.
                unnamed.ProcessUtils.exitProcess(1)
                null
            }
        }

        // The decrypted string is passed to MessageDigest.getInstance as the algorithm name; the
        // digest is Base64-encoded without line breaks so it can be compared with stored pins as
        // one exact string.
        return "sha256/" + android.util.Base64.encodeToString(
            MessageDigest.getInstance(decryptString(encryptedValue)).digest(cert.publicKey.encoded),
            android.util.Base64.NO_WRAP
        )
    }

    /** Returns true if any certificate in the chain matches one of the pins known for the host. */
    fun isChainTrusted(host: String, chain: Array<X509Certificate>): Boolean {
        val pins = AppPinningState.pinsFor(host)

        // A host with no pins is always rejected, whatever the chain holds.
        if (pins.isEmpty()) return false // Strict: deny unpinned hosts entirely

        // One matching certificate anywhere in the chain is enough, whether leaf or intermediate;
        // an empty chain is rejected.
        for (cert in chain) {
            val currentPin = publicKeyPin(cert)
            if (pins.contains(currentPin)) return true
        }
        return false
    }

}
