/*
 * Holds the settings of a security alert view, such as texts, colors, layout, buttons and icon,
 * and its companion turns an AES-GCM encrypted payload into a string. Decryption splits the
 * payload into nonce and ciphertext, builds the key from two masks, and returns the text, or on
 * any failure calls ProcessUtils.exit(1) and returns null.
 */
package ai.norvaza.devicesecurity

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray

import unnamed.ProcessUtils

data class RaspAlertConfig(
  val identifier: String,
  val buttons: JSONArray,
  val headingLabel: String,
  val headingColor: String,
  val contentLabel: String,
  val contentColor: String,
  val showView: String,
  val bgColor: String,
  val borderRadius: String,
  val padding: String,
  val spacing: String,
  val overlaySkip: Boolean,
  val containerIcon: String,
) {
  companion object {
    /**
     * Decrypts an AES-GCM payload whose first 12 bytes are the nonce.
     * The key is the XOR of two masks.
     */
    private fun decrypt(encryptedAlertConfig: ByteArray): String? {
      val keySize = 32
      // placeholder key material
      val maskKey = ByteArray(keySize)
      val maskValue = ByteArray(keySize)
      val combinedKey = ByteArray(keySize)
      for (i in 0 until keySize) {
        // The 32-byte result makes this AES-256.
        combinedKey[i] = (maskKey[i].toInt() xor maskValue[i].toInt()).toByte()
      }
      val plaintext: ByteArray
      try {
        val nonceSize = 12
        // The layout is nonce, then ciphertext plus tag, so 40 bytes give 12 nonce bytes and 28
        // data bytes. Under 12 bytes, copyOfRange throws and the catch handles it.
        val nonce = encryptedAlertConfig.copyOfRange(0, nonceSize)
        val encryptedData =
          encryptedAlertConfig.copyOfRange(nonceSize, encryptedAlertConfig.size)
        val secretKey = SecretKeySpec(combinedKey, "AES")
        // 128 is the tag length in bits, and doFinal throws if the tag does not verify.
        val gcmParamSpec = GCMParameterSpec(128, nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParamSpec)
        plaintext = cipher.doFinal(encryptedData)
      } catch (badPadding: Throwable) {
        ProcessUtils.exit(1)
        return null
      }
      // Kotlin's String(ByteArray) decodes as UTF-8.
      return String(plaintext)
    }
  }
}
