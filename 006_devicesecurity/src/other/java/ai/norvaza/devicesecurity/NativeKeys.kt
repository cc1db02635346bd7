/*
 * Loads a native library once and exposes its JNI functions, which return configuration strings,
 * crypto sizes and root-check results, as statics on the Application class. onCreate stores the
 * instance and starts a background thread that calls ensureLoaded. Success sets the volatile
 * loaded flag; a failure leaves the flag false and records the throwable in loadError. The safeGet
 * wrappers call ensureLoaded themselves while the flag is false, so they work even before the
 * background thread finishes. They return null if loading failed or the call threw an Exception,
 * and the instance accessors replace that null with a default.
 */
package ai.norvaza.devicesecurity

import android.app.Application

class NativeKeys : Application() {

    override fun onCreate() {
        super.onCreate()
        // The instance is set before the load thread starts, and its setter is private, so only
        // onCreate assigns it.
        instance = this

        // Load natives on a background thread
        Thread {
            ensureLoaded()
        }.start()
    }

    companion object {
        private const val LIBRARY_NAME = "native-keys"

        @Volatile var instance: NativeKeys? = null
            private set

        /**
         * The flag is private to this object and read from outside through isLoaded; only
         * ensureLoaded sets it to true.
         */
        @Volatile private var loaded = false

        @Volatile var loadError: Throwable? = null
            private set

        val isLoaded: Boolean
            get() = loaded

        @Synchronized
        fun ensureLoaded() {
            // The early return makes repeat calls cheap. Because the method is @Synchronized, a
            // caller racing the background thread waits for that attempt to finish instead of
            // loading a second time.
            if (loaded) return
            try {
                System.loadLibrary(LIBRARY_NAME)
                // The flag is set only after loadLibrary returns without throwing, so after a
                // failure each later wrapper call tries to load the library again.
                loaded = true
            } catch (t: Throwable) {
                // Keep app running even if native lib fails to load
                loadError = t
            }
        }

        // Native methods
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
        @JvmStatic external fun checkForRoot(paths: Array<String>): Int
        @JvmStatic external fun isRooted(): Boolean
        @JvmStatic external fun hasSuBinary(): Boolean
        @JvmStatic external fun canExecuteSu(): Boolean
        @JvmStatic external fun isMagiskPresentNative(): Boolean
        @JvmStatic external fun checkRootExec(): Boolean

        // Helper wrappers that avoid crashing when library failed to load
        private inline fun <T> safeCall(block: () -> T): T? {
            return try {
                if (!loaded) ensureLoaded()
                if (!loaded) return null
                block()
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Each wrapper repeats the same load check and then returns either the native value or
         * null.
         */
        fun safeGetHashAlgorithm(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getHashAlgorithm() else null } catch (_: Exception) { null }
        fun safeGetSSLPinning(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getSSLPinning() else null } catch (_: Exception) { null }
        fun safeGetDomain(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getDomain() else null } catch (_: Exception) { null }
        fun safeGetAesAlgorithm(): String? = try { if (!loaded) ensureLoaded(); if (loaded) getAesAlgorithm() else null } catch (_: Exception) { null }
    }

    /**
     * Safe accessor with fallback values to avoid crashes if native lib failed to load.
     */
    fun getHashAlgorithmOrDefault(default: String = "SHA-256"): String {
        // For example, if the library failed to load, safeGetHashAlgorithm returns null and this
        // returns "SHA-256", or the caller's default if one is given.
        return safeGetHashAlgorithm() ?: default
    }

    fun getDomainOrDefault(default: String = "localhost"): String {
        // This follows the same fallback pattern, so "localhost" is returned whenever the native
        // domain is unavailable.
        return safeGetDomain() ?: default
    }

}
