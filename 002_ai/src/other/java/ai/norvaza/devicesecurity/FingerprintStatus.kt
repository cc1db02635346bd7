/*
 * Manages a secret key in a platform key store that requires user authentication, and uses it to
 * notice when the device's biometric enrollment has changed. Every name the key store needs (store
 * type, provider, algorithm, block mode, padding, cipher transformation and the entry alias) is
 * kept as an encrypted byte array and decoded through decryptString where it is used. keyAlias is
 * decoded once per instance and is the state the methods share: createKey writes that entry,
 * doesKeyExist and deleteKey look it up or remove it, and isFingerprintChanged tries to use it. A
 * caller therefore creates the key while enrollment is in a known state before asking whether it
 * has changed.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

/**
 * appContext is used only by isFingerprintAvailable to reach BiometricManager; the key store calls
 * need no context.
 */
class FingerprintStatus(private val appContext: Context) {
    /**
     * Decoded in the constructor, so a decoding failure happens when the instance is built rather
     * than at first use; all four key store methods address this same entry.
     */
    private val keyAlias = decryptString(byteArrayOf(
        0xd7.toByte(), 0x1f.toByte(), 0x42.toByte(), 0xb4.toByte(), 0x92.toByte(), 0x0c.toByte(), 0x9b.toByte(), 0x4c.toByte(), 0xef.toByte(), 0xec.toByte(), 0xd9.toByte(), 0xbc.toByte(), 0x57.toByte(), 0x65.toByte(), 0xe4.toByte(), 0x19.toByte(), 0xa3.toByte(), 0x2f.toByte(), 0x9f.toByte(), 0xdd.toByte(), 0x67.toByte(), 0x1e.toByte(), 0x18.toByte(), 0xef.toByte(), 0x8c.toByte(), 0x7d.toByte(), 0x13.toByte(), 0x14.toByte(), 0x3f.toByte(), 0x33.toByte(), 0x9d.toByte(), 0x48.toByte(), 0x67.toByte(), 0x43.toByte(), 0xd6.toByte(), 0x78.toByte(), 0x0f.toByte(), 0x04.toByte(), 0xfb.toByte(), 0xc9.toByte(), 0x8e.toByte(),
    ))

    companion object {
        // Decrypts an AES-GCM encoded string whose first 12 bytes are the IV.
        private fun decryptString(encrypted: ByteArray): String? {
            // Every failure lands in the catch below, whether the array is too short, the key is
            // wrong or the bytes were altered. With a 128-bit tag the input must hold 12 IV bytes
            // plus 16 tag bytes. For example, a 40-byte array gives a 12-byte IV and 28 bytes
            // whose last 16 are the tag, leaving 12 bytes of UTF-8 text.
            return try {
                // Placeholder key parts; the AES key is their XOR.
                val keyMask = ByteArray(32)
                val keyBase = ByteArray(32)
                
                // Pairs bytes by index over keyMask, so keyBase must be at least as long; with
                // both at 32 bytes the result is a 256-bit AES key.
                val trueKey = keyMask.indices.map { i -> (keyMask[i].toInt() xor keyBase[i].toInt()).toByte() }.toByteArray()
                
                // copyOfRange throws for arrays shorter than 12 bytes, and the catch below handles
                // that.
                val iv = encrypted.copyOfRange(0, 12)
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)
                
                val keySpec = SecretKeySpec(trueKey, "AES")
                // 128 is the tag length in bits; doFinal checks the tag and throws
                // AEADBadTagException if the bytes or the key do not match.
                val gcmSpec = GCMParameterSpec(128, iv)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } catch (e: Throwable) {
                // On any failure it calls ProcessUtils.exitProcess(1) and, if that call returns,
                // yields null to the caller.
                ProcessUtils.exitProcess(1)
                null
            }
        }
    }

    fun isFingerprintAvailable(): Boolean {
        val biometricManager = BiometricManager.from(appContext)
        // Only a BIOMETRIC_SUCCESS result for strong biometrics counts. Any other status, such as
        // no hardware or nothing enrolled, gives false, and weak biometrics are not considered.
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun doesKeyExist(): Boolean {
        // A KeyStore must be loaded before it can be queried; load(null) initialises it without a
        // stream or password. The same type bytes are used by deleteKey, by isFingerprintChanged
        // and as the provider in createKey, so all of them work on one store.
        val keyStore = KeyStore.getInstance(decryptString(byteArrayOf(
            0xb5.toByte(), 0x31.toByte(), 0x21.toByte(), 0xa3.toByte(), 0xcd.toByte(), 0x18.toByte(), 0x87.toByte(), 0xf0.toByte(), 0x85.toByte(), 0x51.toByte(), 0xc4.toByte(), 0x23.toByte(), 0x1f.toByte(), 0x55.toByte(), 0x4e.toByte(), 0x22.toByte(), 0xd2.toByte(), 0xa0.toByte(), 0xb7.toByte(), 0x01.toByte(), 0x18.toByte(), 0x1b.toByte(), 0x2d.toByte(), 0x38.toByte(), 0x16.toByte(), 0x1b.toByte(), 0xec.toByte(), 0x27.toByte(), 0x0d.toByte(), 0x2a.toByte(), 0xbb.toByte(), 0x25.toByte(), 0x82.toByte(), 0xd5.toByte(), 0x64.toByte(), 0x0c.toByte(), 0xc0.toByte(), 0x4d.toByte(), 0x61.toByte(), 0xaa.toByte(), 0x21.toByte(), 0x9e.toByte(), 0xe3.toByte(),
        ))).apply { load(null) }
        return keyStore.containsAlias(keyAlias)
    }

    /**
     * KeyGenParameterSpec exists from API 23, hence the annotation; callers must check the level
     * themselves.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun createKey() {
        val algorithm = decryptString(byteArrayOf(
            0xbe.toByte(), 0xfa.toByte(), 0xa3.toByte(), 0xaa.toByte(), 0xd8.toByte(), 0xb1.toByte(), 0x95.toByte(), 0x86.toByte(), 0xeb.toByte(), 0xce.toByte(), 0x9e.toByte(), 0xdc.toByte(), 0xda.toByte(), 0x89.toByte(), 0xbb.toByte(), 0xbd.toByte(), 0xb6.toByte(), 0x5c.toByte(), 0x2d.toByte(), 0xeb.toByte(), 0x00.toByte(), 0x06.toByte(), 0xe1.toByte(), 0xa9.toByte(), 0x0a.toByte(), 0x86.toByte(), 0x51.toByte(), 0x60.toByte(), 0xa7.toByte(), 0xb7.toByte(), 0x24.toByte(),
        ))
        val provider = decryptString(byteArrayOf(
            0xb5.toByte(), 0x31.toByte(), 0x21.toByte(), 0xa3.toByte(), 0xcd.toByte(), 0x18.toByte(), 0x87.toByte(), 0xf0.toByte(), 0x85.toByte(), 0x51.toByte(), 0xc4.toByte(), 0x23.toByte(), 0x1f.toByte(), 0x55.toByte(), 0x4e.toByte(), 0x22.toByte(), 0xd2.toByte(), 0xa0.toByte(), 0xb7.toByte(), 0x01.toByte(), 0x18.toByte(), 0x1b.toByte(), 0x2d.toByte(), 0x38.toByte(), 0x16.toByte(), 0x1b.toByte(), 0xec.toByte(), 0x27.toByte(), 0x0d.toByte(), 0x2a.toByte(), 0xbb.toByte(), 0x25.toByte(), 0x82.toByte(), 0xd5.toByte(), 0x64.toByte(), 0x0c.toByte(), 0xc0.toByte(), 0x4d.toByte(), 0x61.toByte(), 0xaa.toByte(), 0x21.toByte(), 0x9e.toByte(), 0xe3.toByte(),
        ))
        // The provider bytes equal the key store type bytes used elsewhere, so the generated key
        // lands in the store that doesKeyExist and isFingerprintChanged read.
        val keyGenerator = KeyGenerator.getInstance(algorithm, provider)

        // The block mode and padding set here fix which transformations the key accepts, and the
        // cipher string in isFingerprintChanged must agree with them.
        // setUserAuthenticationRequired(true) makes use of the key depend on the user
        // authenticating.
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(decryptString(byteArrayOf(
            0xa3.toByte(), 0x9c.toByte(), 0x00.toByte(), 0x0c.toByte(), 0x31.toByte(), 0xfc.toByte(), 0x89.toByte(), 0x6b.toByte(), 0x90.toByte(), 0x0b.toByte(), 0x89.toByte(), 0xdf.toByte(), 0x4b.toByte(), 0x6c.toByte(), 0x72.toByte(), 0x55.toByte(), 0xd6.toByte(), 0x4b.toByte(), 0x96.toByte(), 0x69.toByte(), 0xc4.toByte(), 0xf1.toByte(), 0x90.toByte(), 0x29.toByte(), 0x9e.toByte(), 0x95.toByte(), 0xf9.toByte(), 0xe1.toByte(), 0x10.toByte(), 0x1a.toByte(), 0xf1.toByte(),
        ))).setEncryptionPaddings(decryptString(byteArrayOf(
            0x88.toByte(), 0xa6.toByte(), 0x31.toByte(), 0x1f.toByte(), 0x15.toByte(), 0x9e.toByte(), 0x84.toByte(), 0x90.toByte(), 0x97.toByte(), 0xea.toByte(), 0xad.toByte(), 0x30.toByte(), 0x2f.toByte(), 0xad.toByte(), 0x01.toByte(), 0xe1.toByte(), 0x5c.toByte(), 0x4b.toByte(), 0xcf.toByte(), 0x9f.toByte(), 0xa0.toByte(), 0xfe.toByte(), 0x82.toByte(), 0xaf.toByte(), 0x3b.toByte(), 0xb0.toByte(), 0x7c.toByte(), 0xd7.toByte(), 0x91.toByte(), 0x71.toByte(), 0x43.toByte(), 0xe4.toByte(), 0x95.toByte(), 0x53.toByte(), 0x84.toByte(), 0x1e.toByte(), 0x2d.toByte(), 0x40.toByte(), 0x64.toByte(), 0xd6.toByte(),
        ))).setUserAuthenticationRequired(true)

        // setInvalidatedByBiometricEnrollment exists from API 24, so on API 23 it is skipped. With
        // it, enrolling a new biometric makes the key permanently unusable, which
        // isFingerprintChanged detects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true)
        }

        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun deleteKey() {
        val keyStore = KeyStore.getInstance(decryptString(byteArrayOf(
            0xb5.toByte(), 0x31.toByte(), 0x21.toByte(), 0xa3.toByte(), 0xcd.toByte(), 0x18.toByte(), 0x87.toByte(), 0xf0.toByte(), 0x85.toByte(), 0x51.toByte(), 0xc4.toByte(), 0x23.toByte(), 0x1f.toByte(), 0x55.toByte(), 0x4e.toByte(), 0x22.toByte(), 0xd2.toByte(), 0xa0.toByte(), 0xb7.toByte(), 0x01.toByte(), 0x18.toByte(), 0x1b.toByte(), 0x2d.toByte(), 0x38.toByte(), 0x16.toByte(), 0x1b.toByte(), 0xec.toByte(), 0x27.toByte(), 0x0d.toByte(), 0x2a.toByte(), 0xbb.toByte(), 0x25.toByte(), 0x82.toByte(), 0xd5.toByte(), 0x64.toByte(), 0x0c.toByte(), 0xc0.toByte(), 0x4d.toByte(), 0x61.toByte(), 0xaa.toByte(), 0x21.toByte(), 0x9e.toByte(), 0xe3.toByte(),
        ))).apply { load(null) }
        // Removing the entry lets createKey start over after a change has been reported.
        keyStore.deleteEntry(keyAlias)
    }

    fun isFingerprintChanged(): Boolean {
        // Keys are only created from API 23, so older devices never report a change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return try {
            val keyStore = KeyStore.getInstance(decryptString(byteArrayOf(
                0xb5.toByte(), 0x31.toByte(), 0x21.toByte(), 0xa3.toByte(), 0xcd.toByte(), 0x18.toByte(), 0x87.toByte(), 0xf0.toByte(), 0x85.toByte(), 0x51.toByte(), 0xc4.toByte(), 0x23.toByte(), 0x1f.toByte(), 0x55.toByte(), 0x4e.toByte(), 0x22.toByte(), 0xd2.toByte(), 0xa0.toByte(), 0xb7.toByte(), 0x01.toByte(), 0x18.toByte(), 0x1b.toByte(), 0x2d.toByte(), 0x38.toByte(), 0x16.toByte(), 0x1b.toByte(), 0xec.toByte(), 0x27.toByte(), 0x0d.toByte(), 0x2a.toByte(), 0xbb.toByte(), 0x25.toByte(), 0x82.toByte(), 0xd5.toByte(), 0x64.toByte(), 0x0c.toByte(), 0xc0.toByte(), 0x4d.toByte(), 0x61.toByte(), 0xaa.toByte(), 0x21.toByte(), 0x9e.toByte(), 0xe3.toByte(),
            ))).apply { load(null) }
            // If the alias is absent, getKey returns null and no change is reported. Only
            // invalidation is caught here, so any keystore error reaches the caller.
            val secretKey = keyStore.getKey(keyAlias, null) as? SecretKey ?: return false
            // The transformation must be compatible with the key's block mode and padding.
            // Otherwise init fails with an exception that is not caught here.
            val cipher = Cipher.getInstance(decryptString(byteArrayOf(
                0x24.toByte(), 0xfc.toByte(), 0xcc.toByte(), 0x0a.toByte(), 0xc5.toByte(), 0x40.toByte(), 0xa8.toByte(), 0xfb.toByte(), 0x41.toByte(), 0xcb.toByte(), 0x51.toByte(), 0xb0.toByte(), 0x5a.toByte(), 0xc4.toByte(), 0xe5.toByte(), 0x5b.toByte(), 0x78.toByte(), 0x60.toByte(), 0xcc.toByte(), 0x65.toByte(), 0xc0.toByte(), 0x5f.toByte(), 0xeb.toByte(), 0x2b.toByte(), 0xbb.toByte(), 0x7f.toByte(), 0x90.toByte(), 0x55.toByte(), 0xfe.toByte(), 0xfa.toByte(), 0x95.toByte(), 0x62.toByte(), 0xa6.toByte(), 0x5e.toByte(), 0x9c.toByte(), 0x30.toByte(), 0x34.toByte(), 0x10.toByte(), 0xae.toByte(), 0x2a.toByte(), 0xb9.toByte(), 0x6c.toByte(), 0xf6.toByte(), 0xd2.toByte(), 0xca.toByte(), 0x57.toByte(), 0x37.toByte(), 0x00.toByte(),
            )))
            // No data is encrypted; init alone is the probe, since initialising an invalidated key
            // throws KeyPermanentlyInvalidatedException.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            false
        } catch (e: KeyPermanentlyInvalidatedException) {
            // The entry is not removed here, so later calls keep reporting true until deleteKey
            // and createKey replace it.
            true
        }
    }
}
