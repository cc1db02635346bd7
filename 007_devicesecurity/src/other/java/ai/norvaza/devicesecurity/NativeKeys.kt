/*
 * Application subclass that loads a native library and exposes its functions as static JNI entry
 * points for configuration values and root detection checks. Load state lives in volatile
 * companion fields, so any thread sees the current state. ensureLoaded is synchronized, so the
 * library is loaded at most once. The safe getters load on demand and return null instead of
 * failing. The two OrDefault methods on the instance then swap that null for a fallback value.
 */
package ai.norvaza.devicesecurity

import android.app.Application

class NativeKeys : Application() {

    companion object {
        private const val LIBRARY_NAME = "native-keys"

        /**
         * Set only in onCreate, so it stays null until Android has created the Application.
         */
        @Volatile
        var instance: NativeKeys? = null
            private set

        @Volatile
        private var loaded = false

        @Volatile
        var loadError: Throwable? = null
            private set

        val isLoaded: Boolean
            get() = loaded

        @Synchronized
        fun ensureLoaded() {
            // Returns early once loaded. After a failed load, loaded stays false, so a later call
            // tries again.
            if (loaded) return
            try {
                System.loadLibrary(LIBRARY_NAME)
                loaded = true
            } catch (t: Throwable) {
                // Stores the failure instead of rethrowing it, so isLoaded reports false and
                // callers can inspect the cause.
                loadError = t
            }
        }

        // -------- Native methods --------

        @JvmStatic external fun getHashAlgorithm(): String
        @JvmStatic external fun getSSLPinning(): String
        @JvmStatic external fun getDomain(): String
        @JvmStatic external fun getAesAlgorithm(): String
        @JvmStatic external fun getApiLiveUrl(): String
        @JvmStatic external fun getApiUatUrl(): String
        @JvmStatic external fun getApiLocalUrl(): String
        @JvmStatic external fun getApiLiveUrlV2(): String
        @JvmStatic external fun getApiUatUrlV2(): String
        @JvmStatic external fun getApiLocalUrlV2(): String
        @JvmStatic external fun getTransformation(): String
        @JvmStatic external fun getAesKeySize(): Int
        @JvmStatic external fun getIvSize(): Int
        @JvmStatic external fun getTagLengthBit(): Int
        @JvmStatic external fun getSecret(): String
        @JvmStatic external fun getIV(): String
        @JvmStatic external fun getS3UatUrl(): String
        @JvmStatic external fun getS3LiveUrl(): String

        // -------- Root Detection --------

        @JvmStatic external fun checkForRoot(paths: Array<String>): Int
        @JvmStatic external fun isRooted(): Boolean
        @JvmStatic external fun hasSuBinary(): Boolean
        @JvmStatic external fun canExecuteSu(): Boolean
        @JvmStatic external fun isMagiskPresentNative(): Boolean
        @JvmStatic external fun checkRootExec(): Boolean
        @JvmStatic external fun runFullDetection(): DetectionResultRoot
        @JvmStatic external fun quickCheck(): Boolean

        // -------- Helper getters --------

        private fun <T> safeCall(block: () -> T): T? {
            return try {
                if (!loaded) ensureLoaded()
                // Checks loaded again because ensureLoaded can return without loading when
                // loadLibrary failed.
                if (loaded) block() else null
            } catch (_: Exception) {
                null
            }
        }

        // -------- Public Safe Getters --------
        fun safeGetHashAlgorithm(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getHashAlgorithm() else null } catch (_: Exception) { null }
        fun safeGetSSLPinning(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getSSLPinning() else null } catch (_: Exception) { null }
        fun safeGetDomain(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getDomain() else null } catch (_: Exception) { null }
        fun safeGetAesAlgorithm(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getAesAlgorithm() else null } catch (_: Exception) { null }
    }

    /**
     * For example, this returns "SHA-256" when the library is not loaded or the native getter
     * throws an Exception. It is an instance method, so callers need an instance such as
     * NativeKeys.instance.
     */
    fun getHashAlgorithmOrDefault(default: String = "SHA-256"): String = safeGetHashAlgorithm() ?: default
    fun getDomainOrDefault(default: String = "localhost"): String = safeGetDomain() ?: default

    override fun onCreate() {
        super.onCreate()
        // Publishes the instance before the library load starts, so it can be non-null while
        // isLoaded is still false.
        instance = this

        // Load the native library off the main thread
        Thread {
            // Any failure is recorded in loadError rather than thrown on this thread.
            ensureLoaded()
        }.start()
    }
}
