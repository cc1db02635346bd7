/*
 * Determines whether the calling process runs in the primary user's own, unmanaged profile.
 * getProfileData gets the numeric id of the process's user handle from readUserHandleId. That
 * method reads a field, named by a string that decryptString recovers, through reflection and
 * falls back to hashCode. getProfileData then fetches a UserManager under a service name that
 * decryptString also recovers, and combines "id is zero" with the managed-profile flag.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.os.Build
import android.os.UserHandle
import android.os.UserManager
import androidx.annotation.RequiresApi
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

class UserProfileInfo {

    /**
     * The reflection path runs only on API 24 and above. Any exception it throws falls through to
     * hashCode instead of propagating.
     */
    private fun readUserHandleId(handle: UserHandle): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android 7
            try {
                val fieldName = decryptString(kotlin.byteArrayOf(
                    0x76.toByte(), 0xFB.toByte(), 0x31.toByte(), 0x20.toByte(), 0xAE.toByte(), 0x9B.toByte(), 0x3C.toByte(), 0x29.toByte(), 0x66.toByte(), 0xAA.toByte(), 0xCB.toByte(), 0x39.toByte(), 0x93.toByte(), 0xF8.toByte(), 0x10.toByte(), 0x49.toByte(), 0x79.toByte(), 0xE0.toByte(), 0xF5.toByte(), 0x7F.toByte(), 0x3A.toByte(), 0xCA.toByte(), 0xA3.toByte(), 0x20.toByte(), 0x1A.toByte(), 0x89.toByte(), 0x72.toByte(), 0x27.toByte(), 0x72.toByte(), 0xF3.toByte(), 0x7E.toByte(), 0x4F.toByte(), 0xAD.toByte(), 0xE2.toByte(), 0x82.toByte(), 
                ))
                val field = UserHandle::class.java.getDeclaredField(fieldName).apply { isAccessible = true }
                return field.getInt(handle)
            } catch (ex: Exception) {
                // fall back to the handle's hash code
            }
        }
        // This value is compared against 0 in getProfileData, so it decides the primary check
        // whenever reflection is skipped or fails.
        return handle.hashCode()
    }
    
    /**
     * A data class describing user profile attributes in terms of Android's [android.os.UserHandle].
     *
     * @param primaryProfile whether this is the profile of the primary user
     */
    data class ProfileData(val primaryProfile: Boolean) {
    }
    
    /**
     * API 30 is required because the no-argument isManagedProfile call is only available from that
     * level.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun getProfileData(context: Context): ProfileData {
        val id = readUserHandleId(android.os.Process.myUserHandle())
        val userService = decryptString(byteArrayOf(-92, -100, 127, 72, 98, -113, 113, 78,
            85, -43, -24, 6, 87, 127, -8, 12, 64, -115, -26, 90, 54, -87, -119, 13,
            -48, 42, -108, -43, 44, 34, 36, 77))

        // The cast throws if the returned object is null or is not a UserManager.
        val userManager =
            context.getSystemService(userService) as UserManager
        // For example, id 0 with no managed profile gives true, while id 10, or id 0 in a managed
        // profile, gives false.
        val isCurrentUserPrimary = id == 0 && !userManager.isManagedProfile

        return ProfileData(isCurrentUserPrimary)
    }

    companion object {

        // Decrypts an AES/GCM blob laid out as a 12-byte IV followed by the ciphertext and tag.
        private fun decryptString(data: ByteArray): String? {
            // placeholder key halves; the AES key is their XOR
            val keyPartA = ByteArray(32)
            val keyPartB = ByteArray(32)
            val key = ByteArray(32)
            // Each key byte is the XOR of the matching bytes of both halves, giving a 256-bit AES
            // key.
            for (i in 0 until 32) {
                key[i] = (keyPartA[i].toInt() xor keyPartB[i].toInt()).toByte()
            }
            val plain: ByteArray
            try {
                // With input shorter than 12 bytes, the second copy throws, and the catch below
                // handles it.
                val iv = Arrays.copyOfRange(data, 0, 12)
                val cipherText = Arrays.copyOfRange(data, 12, data.size)
                val keySpec = SecretKeySpec(key, "AES")
                // A 128-bit tag means the last 16 bytes of the ciphertext are the tag, which
                // doFinal verifies before returning any plaintext.
                val gcmSpec = GCMParameterSpec(128, iv)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                plain = cipher.doFinal(cipherText)
            } catch (e: Throwable) {
                // Every failure, including a tag mismatch, reaches this call. Null is returned
                // only if ProcessUtils.fail returns.
                ProcessUtils.fail(1)
                return null
            }
            return String(plain, Charsets.UTF_8)
        }
    }

}
