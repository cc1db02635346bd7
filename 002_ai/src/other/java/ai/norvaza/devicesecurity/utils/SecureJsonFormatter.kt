package ai.norvaza.devicesecurity.utils

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import unnamed.ProcessUtils

/**
 * Both halves of the key are fixed at 32 bytes, so the XOR below yields a 32-byte key and AES-256
 * is used.
 */
private val mask = ByteArray(32)

private val data = ByteArray(32)

// Input is a 12-byte IV followed by the AES-GCM ciphertext; the key is mask XOR data.
private fun decryptAesGcm(ciphertext: ByteArray): String? {
    val key = ByteArray(32) { i -> (mask[i].toInt() xor data[i].toInt()).toByte() }
    val plaintext = try {
        val iv = ciphertext.copyOfRange(0, 12)
        val actualCiphertext = ciphertext.copyOfRange(12, ciphertext.size)
        val secretKey = SecretKeySpec(key, "AES")
        // A 128-bit tag means the last 16 bytes of the input are the tag; 32 input bytes leave 12
        // IV, 4 ciphertext, 16 tag.
        val spec = GCMParameterSpec(128, iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        cipher.doFinal(actualCiphertext)
    } catch (e: Throwable) {
        // Any failure, including a bad tag or input shorter than 12 bytes, ends the process.
        ProcessUtils.exit(1)
        return null
    }
    return String(plaintext, Charsets.UTF_8)
}

val SecureJsonFormatter: (Byte) -> CharSequence = {
    val encryptedData = byteArrayOf(0xF5.toByte(), 0x10, 0xAD.toByte(), 0x1E, 0x1C, 0x37, 0xA0.toByte(), 0x70, 0x1B, 0x8A.toByte(), 0x13, 0x33, 0x14, 0x91.toByte(), 0xCF.toByte(), 0xC7.toByte(), 0xE3.toByte(), 0x96.toByte(), 0xF8.toByte(), 0xB8.toByte(), 0x41, 0x99.toByte(), 0x08, 0x61, 0x6D, 0x4F, 0x0E, 0x04, 0x1A, 0x71, 0xC2.toByte(), 0x59)
    val text = decryptAesGcm(encryptedData)
    val arg = it
    text!!.format(arg)
}
