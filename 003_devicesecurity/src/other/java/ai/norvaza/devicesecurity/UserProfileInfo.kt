package ai.norvaza.devicesecurity

import android.content.Context
import android.os.Build
import android.os.UserHandle
import android.os.UserManager

class UserProfileInfo{
    // Helper function to extract userId from UserHandle
    private fun getUserId(user: UserHandle): Int {
        // Reflection on mHandle is only tried from N up; below that, and whenever reflection
        // throws, the hash code stands in for the id.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val field = UserHandle::class.java.getDeclaredField("mHandle")
                field.isAccessible = true
                field.getInt(user)
            } catch (e: Exception) {
                // hashCode() gives the id only if UserHandle hashes to its handle value; otherwise
                // the returned number is not a real user id.
                user.hashCode() // Fallback if reflection fails
            }
        } else {
            user.hashCode() // Fallback for older Android versions
        }
    }
     /**
      * Only whether the calling user's id is 0 reaches the result; the profile list, ids and
      * managed flag are computed but not returned.
      */
     fun getProfileData(context: Context): ProfileData {
        // The cast throws if the service lookup returns null or another type.
        val userManager = SystemServices.getSystemService(context, Context.USER_SERVICE) as UserManager

        // Get the list of user profiles
        val userProfiles = userManager.userProfiles
        val profileCount = userProfiles.size

        // Get the current user handle and ID
        val currentUser = android.os.Process.myUserHandle()
        val currentUserId = getUserId(currentUser)

        // Get all user handles and their corresponding IDs
        val userHandlesWithIds = userProfiles.map { handle -> handle to getUserId(handle) }

        // Check if this user is a managed profile
        val isManagedProfile: Boolean = userManager.isManagedProfile

        // Return a lightweight summary object
        return ProfileData(
            primaryProfile = currentUserId == 0
        )
    }

    data class ProfileData(
        val primaryProfile: Boolean,
    )
}
