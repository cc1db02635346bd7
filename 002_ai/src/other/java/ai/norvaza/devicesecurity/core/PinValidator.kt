/*
 * Decides whether a server's certificate chain matches the pins stored for its host.
 * isChainTrusted fetches the pins, hashes each certificate's public key through computePin, and
 * compares the results. The hash algorithm's name is held AES-GCM encrypted, and decryptString
 * decrypts it on every call.
 */
package ai.norvaza.devicesecurity.core

import android.util.Base64
import unnamed.ProcessUtils
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PinValidator {
    fun isChainTrusted(host: String, chain: Array<X509Certificate>): Boolean {
        val pins = PinningState.pinsFor(host)
        // A host with no pins is rejected.
        if (pins.isEmpty()) return false
        // A match on any certificate in the chain is enough, whatever its position.
        return chain.any { computePin(it) in pins }
    }

    private fun computePin(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance(decryptString(encryptedDigestAlgorithm)).digest(cert.publicKey.encoded)
        // NO_WRAP keeps the Base64 on one line, so it compares exactly with the stored pin
        // strings.
        return "sha256/" + Base64.encodeToString(digest, Base64.NO_WRAP)
    }
    /**
     * The first 12 bytes are the GCM IV, and the rest is ciphertext followed by the 128-bit tag.
     */
    private val encryptedDigestAlgorithm = byteArrayOf(90, -95, -64, -73, -74, -24, -2, -8, -24, -127, -123, 118, -58, 124, -37, 113, -11, 2, 58, -57, -51, -10, 46, -60, 82, 58, 24, 6, 102, 110, -31, -27, -76, 120, -72)

    // The AES key is the XOR of these two halves
    private val keyPartA = ByteArray(32)
    private val keyPartB = ByteArray(32)

    private fun decryptString(data: ByteArray): String? {
        // The key is rebuilt by XOR on each call; two 32-byte halves give an AES-256 key.
        val skey = ByteArray(32) { (keyPartA[it].toInt() xor keyPartB[it].toInt()).toByte() }
        val plain = try {
            val iv = data.copyOfRange(0, 12)
            // Data shorter than 12 bytes throws here and goes to the catch.
            val payload = data.copyOfRange(12, data.size)
            val sk = SecretKeySpec(skey, "AES")
            val spec = GCMParameterSpec(128, iv)
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, sk, spec) }.doFinal(payload)
        } catch (t: Throwable) {
            // Any decryption or authentication failure ends the process.
            ProcessUtils.exit(1)
            return null
        }
        return plain.toString(Charsets.UTF_8)
    }
}
