package ai.norvaza.devicesecurity.utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import unnamed.ProcessUtils
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Utility class to detect if an Android device is connected to Android Auto
 */
class AndroidAutoDetector(private val context: Context) {

    /**
     * Checks if the device is connected to Android Auto
     * @return true if connected to Android Auto, false otherwise
     */
    fun isConnectedToAndroidAuto(): Boolean {
        // Method 1: Check if device is in car mode
        val isInCarMode = isCarModeActive()

        // Method 2: Check if Android Auto app is installed
        val isAndroidAutoInstalled = isAndroidAutoInstalled()

        // Method 3: Check if projection mode is active (API 29+)
        val isProjectionActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isProjectionActive()
        } else {
            false
        }

        // Method 4: Check car mode configuration
        val isCarConfiguration = isCarConfiguration()

        // Only car mode and projection decide the result. The install and configuration checks do
        // not change it.
        return isInCarMode || isProjectionActive
    }

    /**
     * Checks if the device is in car mode
     */
    fun isCarModeActive(): Boolean {
        return try {
            val uiModeManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.getSystemService(UiModeManager::class.java)
            } else {
                // The safe cast yields null if the service is missing or of another type, and the
                // check below treats that as not in car mode.
                context.getSystemService(decryptString(byteArrayOf(39, 93, -51, -16, -6, 63, 86, 28, 96, 4, 120, -25, 60, -4, 3, 71, -58, -98, -16, 71, -7, -102, 68, -10, 42, 97, 10, 43, 33, -124, -39, 104, 105, 45)) ?: "") as? UiModeManager
            }
            // A null manager makes the comparison false rather than throwing.
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if Android Auto app is installed
     */
    fun isAndroidAutoInstalled(): Boolean {
        val androidAutoPackages = listOf(
            decryptString(byteArrayOf(113, 96, 22, 120, 75, -3, -90, -29, -71, -38, 83, 109, -7, 11, -58, -15, 37, 97, 94, -32, 119, -107, 79, -35, -30, -124, 64, -38, 87, 103, -39, 71, 9, -13, -18, 54, 52, -8, -31, -8, -74, -54, 17, -53, -54, -31, 110, -24, 95, -72, 31, -78, 51, 107, -61, -117, -34, -49, 16, -77, -12, -16, -8, 9, -23, -11)) ?: "",
            decryptString(byteArrayOf(-95, 15, 31, -47, 77, -104, 110, -13, 115, -110, -23, 114, -16, 103, -32, -96, -30, -93, 99, 56, 63, -82, 23, -63, -85, 98, -67, -69, 101, -62, -41, -15, -108, -24, -9, 70, 105, 100, 21, -23, -67, -42, -73, -28, -33, 111, -40, 15, -49, 120, -75, 10, 125, -37, -46, -79, 118, 9, -116, -101, -45, 28, -37, -56, 80, 96, 96, -41, 88, -112, 73, -34, -122, -116)) ?: ""
        )

        val packageManager = context.packageManager
        for (packageName in androidAutoPackages) {
            try {
                // Flags of 0 ask for basic info only. The first package found ends the search, and
                // only NameNotFoundException is caught here.
                packageManager.getPackageInfo(packageName, 0)
                return true
            } catch (_: PackageManager.NameNotFoundException) {
                // Package not found, continue checking
            }
        }
        // An empty or fully missing package list ends here with false.
        return false
    }

    /**
     * Checks if projection mode is active (Android 10+)
     */
    fun isProjectionActive(): Boolean {
        return try {
            // This repeats the caller's version guard so that direct calls on older releases also
            // return false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }

            val uiModeManager = context.getSystemService(
                decryptString(byteArrayOf(39, 93, -51, -16, -6, 63, 86, 28, 96, 4, 120, -25, 60, -4, 3, 71, -58, -98, -16, 71, -7, -102, 68, -10, 42, 97, 10, 43, 33, -124, -39, 104, 105, 45)) ?: ""
            ) as? UiModeManager
            val currentNightMode = uiModeManager?.nightMode
            val currentModeType = uiModeManager?.currentModeType

            // Check if we're in car mode
            currentModeType == Configuration.UI_MODE_TYPE_CAR
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks car mode configuration
     */
    fun isCarConfiguration(): Boolean {
        return try {
            val configuration = context.resources.configuration
            // The mask drops the night mode bits from uiMode, leaving only the mode type for the
            // comparison.
            val carMode = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
            carMode == Configuration.UI_MODE_TYPE_CAR
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Data class to hold Android Auto detection result
     */
    data class AndroidAutoInfo(
        val isConnected: Boolean,
        val isCarMode: Boolean,
        val isAndroidAutoInstalled: Boolean,
        val isProjectionActive: Boolean,
        val connectionType: String
    )

    /**
     * Gets detailed Android Auto connection information
     */
    fun getDetailedInfo(): AndroidAutoInfo {
        val carMode = isCarModeActive()
        val installed = isAndroidAutoInstalled()
        val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isProjectionActive()
        } else {
            false
        }

        /**
         * The combined case must come first, otherwise the car mode branch would take every case
         * where both are true.
         */
        val connectionType = when {
            carMode && projection -> decryptString(byteArrayOf(75, -84, 100, -82, -42, 16, -107, -61, -83, 23, -13, 8, -14, 121, -116, -41, -52, 49, -30, 76, 90, -65, 52, -5, -30, 96, 8, -101, 108, -20, -64, 105, 99, -37, 59, -49, -88, -102, 67, -93, 29, 14, -75, -105, 86, 101, -45, -7, 59)) ?: ""
            carMode -> decryptString(byteArrayOf(126, -112, -21, 71, -44, 19, 112, 24, -1, 58, -76, 97, -43, -50, -20, -110, 0, 39, 57, 80, 57, -51, 119, -85, 109, 79, -35, -28, -35, 14, 29, -114, 0, 99, -65, -2, 23, 50, 99, -6, 22, -16, -76, -82, 88, 101)) ?: ""
            else -> decryptString(byteArrayOf(99, -18, -103, -32, -1, 22, -82, -28, 60, 22, 59, -62, 63, -2, 114, 57, -68, 94, 102, 9, 88, 71, 126, -51, 82, 39, -72, -7, -82, 111, 26, -22, -6, -57, -9, 70, 70, -21, -55, -55, -37)) ?: ""
        }

        return AndroidAutoInfo(
            isConnected = carMode || projection,
            isCarMode = carMode,
            isAndroidAutoInstalled = installed,
            isProjectionActive = projection,
            connectionType = connectionType
        )
    }

    companion object {
        private fun decryptString(data: ByteArray): String? {
            return try {
                // The AES key is the XOR of these two halves
                val keyPartA = ByteArray(32) // placeholder
                val keyPartB = ByteArray(32) // placeholder
                val key = ByteArray(32)
                for (index in 0 until 32) {
                    // The two 32-byte parts are combined byte by byte, giving a 256-bit AES key.
                    key[index] = (keyPartA[index].toInt() xor keyPartB[index].toInt()).toByte()
                }

                // The first 12 bytes are the GCM nonce, the rest is the ciphertext
                val nonce = Arrays.copyOfRange(data, 0, 12)
                // The input must hold the 12-byte nonce plus at least the 16-byte tag. Shorter or
                // tampered input makes doFinal throw, which goes to the catch.
                val cipherText = Arrays.copyOfRange(data, 12, data.size)
                val keySpec = SecretKeySpec(key, "AES")
                // A 128-bit tag is expected at the end of the ciphertext and is checked during
                // doFinal.
                val gcmSpec = GCMParameterSpec(128, nonce)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                String(cipher.doFinal(cipherText), Charsets.UTF_8)
            } catch (_: Throwable) {
                // Any decryption failure ends the process with status 1, so a bad byte array never
                // reaches callers as partial text.
                ProcessUtils.exitProcess(1)
                // The null is the value of the catch branch, and every caller turns it into an
                // empty string with the elvis operator.
                null
            }
        }
    }
}
