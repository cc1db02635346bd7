/*
 * Checks for strong biometric authentication and detects changes in biometric enrollment through
 * an AES key stored in the Android Keystore under one fixed alias. A caller creates the key with
 * createKey and later calls isFingerprintChanged. Once the enrolled biometrics change, the
 * keystore invalidates the key, and initialising a cipher with it fails. doesKeyExist and
 * deleteKey inspect and reset that same key, so a new key can be tied to the current enrollment.
 */
package ai.norvaza.devicesecurity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class FingerprintStatus(private val context: Context) {

    /**
     * Every keystore method here uses this alias, so they all act on the same single key.
     */
    private val KEY_NAME = "biometric_key"

    fun isFingerprintAvailable(): Boolean {
        val biometricManager = BiometricManager.from(context)
        val canAuthenticate = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )

        // Any other status, such as no hardware or nothing enrolled, yields false.
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
    }


    @SuppressLint("ObsoleteSdkInt")
    fun isFingerprintChanged(): Boolean {
        // Below API 23 the keystore cannot bind keys to authentication, so no change is ever
        // reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            // Precondition: createKey must have run. With no entry under the alias, getKey returns
            // null and this non-null cast throws, which is not caught here.
            val secretKey = keyStore.getKey(KEY_NAME, null) as SecretKey
            val cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
            // Fails with KeyPermanentlyInvalidatedException once the enrolled biometrics change
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // The cipher initialised, so the key is still valid and enrollment is unchanged.
            return false

        } catch (e: KeyPermanentlyInvalidatedException) {
            // Only this exception is caught; other keystore or cipher failures propagate to the
            // caller.
            return true
        }
    }

    fun doesKeyExist(): Boolean {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // Reports only that the alias exists, not whether its key has since been invalidated.
        return keyStore.containsAlias(KEY_NAME)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun createKey() {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val builder = KeyGenParameterSpec.Builder(
            KEY_NAME,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setUserAuthenticationRequired(true)

        // The invalidation flag, which isFingerprintChanged relies on, is set explicitly only from
        // API 24, where this builder method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true)
        }

        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    fun deleteKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // After a detected change, deleting and then calling createKey gives a key bound to the
        // current enrollment.
        keyStore.deleteEntry(KEY_NAME)
    }
}
