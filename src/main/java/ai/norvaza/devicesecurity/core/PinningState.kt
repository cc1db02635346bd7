package ai.norvaza.devicesecurity.core

import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

/**
 * Holds the currently-active pin sets for cert pinning.
 */
internal object PinningState {

    /**
     * Reading this or clientId before setConfig throws UninitializedPropertyAccessException.
     */
    lateinit var config: SdkSensePinningConfig
        private set
    lateinit var clientId: String
        private set
    /**
     * Decrypted once when the object initializes. On failure the process exits, so the !! is never
     * reached with null. Of these 32 bytes, 12 are the IV and 16 are the 128-bit tag, leaving 4
     * bytes of plaintext.
     */
    var environment: String = decrypt(byteArrayOf(-58, -12, 9, -87, -28, -10, 41, -2, -9, 113, 23, 54, 37, 36, 81, 42, 26, -103, -31, 84, -125, -34, 91, 57, 126, 96, -31, 38, -92, 100, -47, -43))!!
        private set
    /**
     * pinsFor matches hosts by exact string equality, and the first matching set wins.
     */
    var activePinSets: List<SdkSensePinSet> = emptyList()

    /**
     * Leaves activePinSets unchanged.
     */
    fun setConfig(cfg: SdkSensePinningConfig, clientId: String, environment: String) {
        config = cfg
        this.clientId = clientId
        this.environment = environment
    }

    /** Return pins for a host, or an empty set if none is configured. */
    fun pinsFor(host: String): Set<String> =
        activePinSets.firstOrNull { it.host == host }?.pins?.toSet() ?: emptySet()

    /** Decrypts an AES-GCM string: a 12-byte IV followed by ciphertext and tag; exits the process on failure. */
    private fun decrypt(data: ByteArray): String? { val k = ByteArray(32); val x = ByteArray(32); val s = ByteArray(32) { ((k[it].toInt() xor x[it].toInt()).toByte()) }; val plain = try { val n = Arrays.copyOfRange(data, 0, 12); val b = Arrays.copyOfRange(data, 12, data.size); val sk = SecretKeySpec(s, "AES"); val sp = GCMParameterSpec(128, n); val c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, sk, sp); c.doFinal(b) } catch (t: Throwable) { ProcessUtils.exitProcess(1); return null }; return String(plain, Charsets.UTF_8) }
}
