package ai.norvaza.devicesecurity.core

import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import unnamed.ProcessUtils

public data class SensePinSet(
  val host: String,
  val pins: List<String>,
) {
  private companion object {
    // Decrypts AES-GCM data whose first 12 bytes are the IV; exits the process on failure.
    private fun decrypt(bytes: ByteArray): String? {
      // Placeholder key shares; the key is their XOR.
      val keyPartA = ByteArray(32)
      val keyPartB = ByteArray(32)
      val key = ByteArray(32) { i -> (keyPartA[i].toInt() xor keyPartB[i].toInt()).toByte() }
  
      return try {
        // Input shorter than 12 bytes makes copyOfRange throw, which lands in the catch and exits.
        val iv = Arrays.copyOfRange(bytes, 0, 12)
        val ct = Arrays.copyOfRange(bytes, 12, bytes.size)
        val keySpec = SecretKeySpec(key, "AES")
        // The 128-bit tag is the last 16 bytes of ct; doFinal throws if it does not match.
        val gcmSpec = GCMParameterSpec(128, iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
        val pt = cipher.doFinal(ct)
        String(pt, Charsets.UTF_8)
      } catch (e: Throwable) {
        ProcessUtils.exitProcess(1)
        // This only gives the catch branch a value of the return type.
        null
      }
    }
  }
}
