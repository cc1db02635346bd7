package ai.norvaza.devicesecurity.core

import android.net.http.X509TrustManagerExtensions
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import unnamed.ProcessUtils

/**
 * Accepts a server chain only when the platform validates it and PinValidator trusts the validated
 * chain for the host given here; the host is stored exactly as passed in.
 */
class PinningTrustManager(host: String) : X509TrustManager {

    private val pinnedHost: String

    init {
        val dataHost = byteArrayOf(0xB1.toByte(), 0xE6.toByte(), 0x8F.toByte(), 0xDE.toByte(), 0x75, 0x21, 0x40, 0xAA.toByte(), 0x66, 0xDD.toByte(), 0xB5.toByte(), 0xB6.toByte(), 0x88.toByte(), 0x0C, 0x2E, 0x77, 0x41, 0xE2.toByte(), 0x31, 0x4F, 0xDC.toByte(), 0xB3.toByte(), 0x28, 0xEC.toByte(), 0xD1.toByte(), 0xF8.toByte(), 0x6B, 0xB3.toByte(), 0x8D.toByte(), 0xED.toByte(), 0xD6.toByte(), 0xAA.toByte())
        // The decrypted text is not kept; any blob that fails to decrypt ends the process before
        // pinnedHost is set.
        decryptString(dataHost)
        pinnedHost = host
    }

    private val platformTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        val dataChecksum = byteArrayOf((0xE5).toByte(), 0x3F, 0x66, 0x0E, 0xE2.toByte(), 0x92.toByte(), 0x1A, 0x57, 0xCD.toByte(), 0x80.toByte(), 0xF7.toByte(), 0x12, 0xF7.toByte(), 0xFE.toByte(), 0x64, 0xB7.toByte(), 0x0F, 0xCF.toByte(), 0x0E, 0xED.toByte(), 0x51, 0xE5.toByte(), 0x13, 0x32, 0x85.toByte(), 0x9F.toByte(), 0x2A, 0xBC.toByte(), 0x80.toByte(), 0xD1.toByte(), 0x88.toByte(), 0x8C.toByte(), 0x0E)
        decryptString(dataChecksum)
        val dataForKey = byteArrayOf(0x9F.toByte(), 0x00, 0x52, 0xE1.toByte(), 0x05, 0xB1.toByte(), 0x3D, 0x5D, 0xE2.toByte(), 0xBF.toByte(), 0xD2.toByte(), 0x5A, 0xDC.toByte(), 0x7C, 0xBF.toByte(), 0x6F, 0xB7.toByte(), 0xB7.toByte(), 0x0D, 0x66, 0x16, 0xEB.toByte(), 0xBB.toByte(), 0x90.toByte(), 0x82.toByte(), 0x37, 0xB1.toByte(), 0x6D, 0x9D.toByte(), 0xF9.toByte(), 0x8F.toByte(), 0x0A, 0xE1.toByte(), 0x0B, 0x77, 0x70)
        decryptString(dataForKey)
    }

    /**
     * Blobs are decrypted before the pin check, so a decryption failure exits the process instead
     * of throwing CertificateException.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val dataChecksum = byteArrayOf((0xE5).toByte(), 0x3F, 0x66, 0x0E, 0xE2.toByte(), 0x92.toByte(), 0x1A, 0x57, 0xCD.toByte(), 0x80.toByte(), 0xF7.toByte(), 0x12, 0xF7.toByte(), 0xFE.toByte(), 0x64, 0xB7.toByte(), 0x0F, 0xCF.toByte(), 0x0E, 0xED.toByte(), 0x51, 0xE5.toByte(), 0x13, 0x32, 0x85.toByte(), 0x9F.toByte(), 0x2A, 0xBC.toByte(), 0x80.toByte(), 0xD1.toByte(), 0x88.toByte(), 0x8C.toByte(), 0x0E)
        decryptString(dataChecksum)
        val dataForKey = byteArrayOf(0x9F.toByte(), 0x00, 0x52, 0xE1.toByte(), 0x05, 0xB1.toByte(), 0x3D, 0x5D, 0xE2.toByte(), 0xBF.toByte(), 0xD2.toByte(), 0x5A, 0xDC.toByte(), 0x7C, 0xBF.toByte(), 0x6F, 0xB7.toByte(), 0xB7.toByte(), 0x0D, 0x66, 0x16, 0xEB.toByte(), 0xBB.toByte(), 0x90.toByte(), 0x82.toByte(), 0x37, 0xB1.toByte(), 0x6D, 0x9D.toByte(), 0xF9.toByte(), 0x8F.toByte(), 0x0A, 0xE1.toByte(), 0x0B, 0x77, 0x70)
        decryptString(dataForKey)
        // A rejected chain throws CertificateException, which makes the TLS handshake fail. The
        // platform checks signatures and the path to a trusted root first, and the pins are then
        // matched against the chain it built, not against whatever the server sent.
        val validatedChain = X509TrustManagerExtensions(platformTrustManager)
            .checkServerTrusted(chain, authType, pinnedHost).toTypedArray()
        if (!PinValidator.isChainTrusted(pinnedHost, validatedChain)) {
            throw CertificateException("SSL pinning failure for $pinnedHost")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    // Decrypts an AES/GCM blob laid out as a 12-byte IV followed by the ciphertext
    private fun decryptString(data: ByteArray): String? {
        try {
            // Derive key from split parts using XOR
            val keyPart1 = ByteArray(32) // placeholder key part
            val keyPart2 = ByteArray(32) // placeholder key part
            // Each key byte is the XOR of the matching bytes of the two parts, giving a 32-byte
            // AES-256 key; keyPart2 must be at least as long as keyPart1.
            val key = keyPart1.mapIndexed { i, byte -> (byte.toInt() xor keyPart2[i].toInt()).toByte() }.toByteArray()

            // copyOfRange pads with zeros when data is shorter than 12 bytes, but the next line
            // then throws, which leads to the exit below.
            val iv = Arrays.copyOfRange(data, 0, 12)
            val ciphertext = Arrays.copyOfRange(data, 12, data.size)
            val keySpec = SecretKeySpec(key, "AES")
            // A 128-bit tag means the last 16 bytes of the ciphertext are the tag, so a usable
            // blob is at least 28 bytes; a tag mismatch throws AEADBadTagException.
            val gcmSpec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            val plaintext = cipher.doFinal(ciphertext)
            return String(plaintext, Charsets.UTF_8)
        } catch (t: Throwable) {
            // This catches Throwable, so every failure ends the process with status 1; null is
            // returned only if exitProcess returns.
            ProcessUtils.exitProcess(1)
            return null
        }
    }
}
