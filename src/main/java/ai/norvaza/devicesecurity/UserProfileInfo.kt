/*
 * Reports whether the calling process runs in the primary user profile: getProfileData takes the
 * process's UserHandle, reads its numeric user id through getUserId, and treats id 0 as primary.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserHandle
import androidx.annotation.RequiresApi

class UserProfileInfo {

    data class ProfileData(
        val primaryProfile: Boolean,
    )

    // Reads the hidden member variable through reflection
    private fun getUserId(handle: UserHandle): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val field = UserHandle::class.java.getDeclaredField("mHandle")
                field.isAccessible = true
                return field.getInt(handle)
            } catch (e: Exception) {
                // On error the default value is returned
            }
        }
        /**
         * Reached below API N or when the field lookup or read throws; the handle's hashCode is
         * then used as the id.
         */
        return handle.hashCode()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun getProfileData(context: Context): ProfileData {
        val userHandle: UserHandle = Process.myUserHandle()

        val userId = getUserId(userHandle)

        val isPrimary = (userId == 0)

        return ProfileData(
            primaryProfile = isPrimary
        )
    }
}
