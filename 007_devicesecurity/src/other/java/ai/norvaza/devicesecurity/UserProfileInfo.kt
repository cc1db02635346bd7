/*
 * Reports whether the calling process runs as the primary user. getProfileData gets the current
 * user's numeric id through getUserId and returns only primaryProfile.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

import androidx.annotation.RequiresApi

class UserProfileInfo {
    @RequiresApi(Build.VERSION_CODES.R)
    fun getProfileData(context: Context): ProfileData {
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val userProfiles = userManager.userProfiles

        val totalUser = userProfiles.size

        // get the current user's id

        val userHandle : UserHandle = Process.myUserHandle()
        val userId: Int = getUserId(userHandle)


        //make pair for handle and id's

        val userProfilesHandleWithId: List<Pair<UserHandle, Int>> = userProfiles.map {
            Pair(it, getUserId(it))
        }

        val separateManagedProfile = userManager.isManagedProfile

        // Only id 0 counts as primary, so a handle whose id is 10 yields primaryProfile false.
        val isPrimary = userId == 0


        return ProfileData(
            primaryProfile = isPrimary,
        )
    }

    /**
     * Reads the private mHandle field of UserHandle by reflection. On releases before N, or when
     * the field cannot be read, it falls back to the handle's hashCode.
     */
    private fun getUserId(userHandle: UserHandle): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val field = UserHandle::class.java.getDeclaredField("mHandle")
                field.isAccessible = true
                return field.getInt(userHandle)
            } catch (e: Exception) {
            }
        }
        return userHandle.hashCode()
    }


    data class ProfileData(
        val primaryProfile: Boolean
    )
}
