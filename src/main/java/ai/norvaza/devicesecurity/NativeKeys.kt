/*
 * Application subclass that loads a native library on a background thread at startup. It exposes
 * the library's JNI functions, which cover configuration strings, crypto parameters and root,
 * hooking, debugger and emulator checks, as static calls. Load state lives in volatile companion
 * fields. The synchronized ensureLoaded runs the load, and the safe wrappers call it on demand and
 * return null when loading failed or the call threw an Exception.
 */
package ai.norvaza.devicesecurity

import android.app.Application

class NativeKeys : Application() {

    companion object {
        /**
         * Volatile so other threads see the reference stored in onCreate; it stays null until
         * onCreate runs.
         */
        @Volatile
        private var instance: NativeKeys? = null
        fun getInstance(): NativeKeys? = instance

        @Volatile
        private var loaded: Boolean = false
        /**
         * Volatile so callers see a load completed on the background thread.
         */
        fun isLoaded(): Boolean = loaded

        @Volatile
        private var loadError: Throwable? = null
        /**
         * Keeps the last load failure; a later successful attempt does not clear it.
         */
        fun getLoadError(): Throwable? = loadError

        /**
         * The lock is held during loadLibrary, so a concurrent caller waits, then returns at the
         * loaded check instead of loading twice.
         */
        @Synchronized
        fun ensureLoaded() {
            if (loaded) return
            try {
                System.loadLibrary("native-keys")
                loaded = true
            } catch (e: Throwable) {
                loadError = e
            }
        }

        /**
         * Bound through JNI; calling any of these before the library has loaded throws
         * UnsatisfiedLinkError.
         */
        @JvmStatic external fun getHashAlgorithm(): String
        @JvmStatic external fun getSSLPinning(): String
        @JvmStatic external fun getDomain(): String
        @JvmStatic external fun getAesAlgorithm(): String
        @JvmStatic external fun getApiLiveUrl(): String
        @JvmStatic external fun getApiUatUrl(): String
        @JvmStatic external fun getApiLocalUrl(): String
        @JvmStatic external fun getBaseLiveUrl(): String
        @JvmStatic external fun getBaseUatUrl(): String
        @JvmStatic external fun getBaseLocalUrl(): String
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
        @JvmStatic external fun FridaInit()
        @JvmStatic external fun DetectFrida(): Boolean
        @JvmStatic external fun DetectFridaInMemory(): Boolean
        @JvmStatic external fun DetectDebugger(): Boolean
        @JvmStatic external fun DetectFridaFiles(): Boolean
        @JvmStatic external fun detectEmulatorNative(): Boolean

        /**
         * Same pattern as the wrappers below: try loading if needed, run the block only once
         * loaded, and map any Exception to null.
         */
        private fun <T> safeCall(block: () -> T?): T? {
            return try {
                if (!loaded) ensureLoaded()
                if (!loaded) null else block()
            } catch (_: Exception) {
                null
            }
        }

        /**
         * If the background load has not finished, this call runs ensureLoaded itself and may
         * block on its lock.
         */
        fun safeGetHashAlgorithm(): String? {
            return try {
                if (!loaded) ensureLoaded()
                if (loaded) getHashAlgorithm() else null
            } catch (_: Exception) {
                null
            }
        }
        fun safeGetSSLPinning(): String? {
            return try {
                if (!loaded) ensureLoaded()
                if (loaded) getSSLPinning() else null
            } catch (_: Exception) {
                null
            }
        }
        fun safeGetDomain(): String? {
            return try {
                if (!loaded) ensureLoaded()
                if (loaded) getDomain() else null
            } catch (_: Exception) {
                null
            }
        }
        fun safeGetAesAlgorithm(): String? {
            return try {
                if (!loaded) ensureLoaded()
                if (loaded) getAesAlgorithm() else null
            } catch (_: Exception) {
                null
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Loading off the main thread keeps startup from waiting on the native library.
        Thread {
            ensureLoaded()
        }.start()
    }

    /**
     * Example: if loading failed, safeGetHashAlgorithm returns null, so "SHA-256" is returned.
     */
    fun getHashAlgorithmOrDefault(default: String = "SHA-256"): String = safeGetHashAlgorithm() ?: default
    /**
     * Falls back to "localhost" whenever the native domain is unavailable.
     */
    fun getDomainOrDefault(default: String = "localhost"): String = safeGetDomain() ?: default
}
