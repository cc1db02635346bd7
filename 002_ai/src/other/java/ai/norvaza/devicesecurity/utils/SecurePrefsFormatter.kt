package ai.norvaza.devicesecurity.utils

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import unnamed.ProcessUtils

private val mask = ByteArray(32)

private val data = ByteArray(32)

// Input is a 12-byte IV followed by the AES-GCM ciphertext; the key is mask XOR data.
private fun decryptAesGcm(ciphertext: ByteArray): String? {
    // mask and data are 32 bytes each, so the XOR key is 32 bytes and AES-256 is used.
    val key = ByteArray(32) { i -> (mask[i].toInt() xor data[i].toInt()).toByte() }
    val plaintext = try {
        val iv = ciphertext.copyOfRange(0, 12)
        val actualCiphertext = ciphertext.copyOfRange(12, ciphertext.size)
        val secretKey = SecretKeySpec(key, "AES")
        // A 128-bit tag takes the last 16 input bytes; 32 bytes split as 12 IV, 4 ciphertext, 16
        // tag.
        val spec = GCMParameterSpec(128, iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        cipher.doFinal(actualCiphertext)
    } catch (e: Throwable) {
        // A tag mismatch or input under 12 bytes stops the process rather than returning a
        // fallback.
        ProcessUtils.exit(1)
        return null
    }
    return String(plaintext, Charsets.UTF_8)
}

val SecurePrefsFormatter: (Byte) -> CharSequence = {
    val encryptedData = byteArrayOf(0xF8.toByte(), 0x5A, 0xE4.toByte(), 0x80.toByte(), 0x45, 0xBE.toByte(), 0x9E.toByte(), 0x68, 0x02, 0x96.toByte(), 0x5E, 0x22, 0xF2.toByte(), 0x7B, 0xA5.toByte(), 0xCA.toByte(), 0xE3.toByte(), 0x6D, 0xB9.toByte(), 0xAB.toByte(), 0x39, 0xD2.toByte(), 0x99.toByte(), 0x58, 0x93.toByte(), 0x1B, 0x77, 0x4B, 0x1C, 0x65, 0xDB.toByte(), 0x30)
    val text = decryptAesGcm(encryptedData)
    val arg = it
    text!!.format(arg)
}
