/*
 * Bridges to a native library that supplies configuration strings, sizes and device checks for
 * root, hooking tools, debuggers and emulators, and loads that library on demand or on a
 * background thread. The library name and fallback defaults are stored as AES-GCM encrypted byte
 * arrays that decryptString and decryptLibraryName turn back into text with a key built by XOR of
 * two 32-byte arrays. ensureLoaded, preloadAsync and runIfLoaded share the volatile nativeLoaded
 * and nativeLoadError flags, so the safe wrappers load the library on first use. The instance
 * methods fall back to decrypted defaults when the native call yields null.
 */
package ai.norvaza.devicesecurity

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

class NativeKeys {

    companion object {
        /**
         * Written only on the synchronized load path but read without a lock by preloadAsync,
         * runIfLoaded and isLoaded, hence volatile.
         */
        @Volatile
        private var nativeLoaded = false

        /**
         * Holds the last load failure and is never cleared, so preloadAsync stops scheduling after
         * one failure while runIfLoaded still retries.
         */
        @Volatile
        private var nativeLoadError: Throwable? = null


        /**
         * Each external function binds to a symbol in the native library; calling one before the
         * library is loaded throws UnsatisfiedLinkError, which is why the safe wrappers below call
         * ensureLoaded first.
         */
        @JvmStatic
        external fun getHashAlgorithm(): String

        @JvmStatic
        external fun getSSLPinning(): String

        @JvmStatic
        external fun getAllSSLPins(): Array<String>

        @JvmStatic
        external fun getDomain(): String

        @JvmStatic
        external fun getAesAlgorithm(): String

        @JvmStatic
        external fun getApiLiveUrl(): String

        @JvmStatic
        external fun getApiUatUrl(): String

        @JvmStatic
        external fun getApiLocalUrl(): String

        @JvmStatic
        external fun getBaseLiveUrl(): String

        @JvmStatic
        external fun getBaseUatUrl(): String

        @JvmStatic
        external fun getBaseLiveDomain(): String

        @JvmStatic
        external fun getBaseUatDomain(): String

        @JvmStatic
        external fun getBaseLocalUrl(): String

        @JvmStatic
        external fun getApiLiveUrlV2(): String

        @JvmStatic
        external fun getApiUatUrlV2(): String

        @JvmStatic
        external fun getApiLocalUrlV2(): String

        @JvmStatic
        external fun getTransformation(): String

        @JvmStatic
        external fun getAesKeySize(): Int

        @JvmStatic
        external fun getIvSize(): Int

        @JvmStatic
        external fun getTagLengthBit(): Int

        @JvmStatic
        external fun getSecret(): String

        @JvmStatic
        external fun getIV(): String

        @JvmStatic
        external fun getS3UatUrl(): String

        @JvmStatic
        external fun getS3LiveUrl(): String
        @JvmStatic
        external fun checkForRoot(ss: Array<String>): Int

        @JvmStatic
        external fun isRooted(): Boolean

        @JvmStatic
        external fun hasSuBinary(): Boolean

        @JvmStatic
        external fun canExecuteSu(): Boolean

        @JvmStatic
        external fun isMagiskPresentNative(): Boolean

        @JvmStatic
        external fun checkRootExec(): Boolean

        @JvmStatic
        fun FridaInit() {
            /* No-op. */
        }

        @JvmStatic
        external fun DetectFrida(): Boolean

        @JvmStatic
        external fun DetectFridaInMemory(): Boolean

        @JvmStatic
        external fun DetectInlineHooks(): Boolean

        @JvmStatic
        external fun DetectDebugger(): Boolean

        @JvmStatic
        external fun DetectFridaFiles(): Boolean

        @JvmStatic
        external fun detectEmulatorNative(): Boolean

        private fun decryptString(encrypted: ByteArray): String? {
            return try {
                val obfuscatedKey = ByteArray(32) // placeholder key material
                val mask = ByteArray(32) // placeholder key material
                // Each key byte is the XOR of the matching bytes of the two arrays, giving a
                // 32-byte AES-256 key.
                val key = ByteArray(32) { i -> (obfuscatedKey[i].toInt() xor mask[i].toInt()).toByte() }

                // Input layout is a 12-byte GCM nonce followed by ciphertext with the 128-bit tag
                // at its end; a 40-byte input gives 12 nonce bytes and 28 remaining, of which 16
                // are tag, leaving 12 plaintext bytes. Inputs shorter than 12 bytes make
                // copyOfRange throw and land in the catch.
                val iv = encrypted.copyOfRange(0, 12)
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)



                val secretKey = SecretKeySpec(key, "AES")
                val gcmSpec = GCMParameterSpec(128, iv)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

                // doFinal checks the tag and throws AEADBadTagException if key, nonce or data do
                // not match, so no unverified text is returned.
                val decrypted = cipher.doFinal(ciphertext)
                String(decrypted)
            } catch (e: Throwable) {

                // Any failure, including a bad tag, calls ProcessUtils.exitProcess(1); null is
                // returned only if that call comes back.
                ProcessUtils.exitProcess(1)
                null
            }
        }

        /**
         * Evaluated once when the companion object is initialized, so a decryption failure here
         * reaches the exit path on first use of NativeKeys.
         */
        private val decryptedValue: String? =
            decryptString(
                byteArrayOf(-76, 93, 120, -126, -78, 47, 115, 53, 58, -32, -93, -124, 121, -19, 0, 40, 81, -115, 40, 20, -12, 29, 22, -119, -115, -115, 43, -13, 104, -71, 83, 118, -24, 112, -120, -64, -22, -18, 5)
            )

        /** Loads the native library, recording the failure if it cannot be loaded */
        private fun safeLoadNativeLibrary() {
            try {
                // Any throwable from loading is stored in nativeLoadError instead of propagating
                // to the caller.
                System.loadLibrary(decryptLibraryName(byteArrayOf(-85, 35, -61, 8, -38, 28, 52, 6, 49, -107, -3, 98, 29, -88, -17, 124, -67, 30, -41, 26, -17, 19, 35, 101, -11, 117, -122, 90, 1, 110, -14, -67, -48, 16, 67, 10, -77, -64, 79)))
                nativeLoaded = true
            } catch (e: Throwable) {
                nativeLoadError = e
            }
        }

        /**
         * Uses the same key derivation and nonce-then-ciphertext layout as decryptString; the
         * return inside try means the catch's null is reached only after exitProcess returns.
         */
        private fun decryptLibraryName(encrypted: ByteArray): String? {
            return try {
                val obfuscatedKey = ByteArray(32) // placeholder key material
                val mask = ByteArray(32) // placeholder key material
                val key = ByteArray(32) { i -> (obfuscatedKey[i].toInt() xor mask[i].toInt()).toByte() }

                val iv = encrypted.copyOfRange(0, 12)
                val ciphertext = encrypted.copyOfRange(12, encrypted.size)

                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                }

                val decrypted = cipher.doFinal(ciphertext)
                return String(decrypted)
            } catch (e: Throwable) {

                ProcessUtils.exitProcess(1)
                null
            }
        }

        // Expose the load status
        val isLoaded: Boolean
            get() = nativeLoaded

        val loadError: Throwable?
            get() = nativeLoadError

        // Load the native library if it has not been loaded yet
        @Synchronized
        fun ensureLoaded() {
            // Synchronization makes concurrent callers, such as the preload thread and a wrapper,
            // wait for a single attempt; a later call retries if the earlier one failed.
            if (!nativeLoaded) safeLoadNativeLibrary()
        }

        // Executor for background loading
        private val preloadExecutor: ExecutorService =
            Executors.newSingleThreadExecutor()

        private fun loadLibraryTask() {
            ensureLoaded()
        }

        fun preloadAsync() {
            // The check is unlocked, so two quick calls can queue two tasks; the second then finds
            // nativeLoaded true inside ensureLoaded and does nothing.
            if (!nativeLoaded && nativeLoadError == null) {
                preloadExecutor.execute { loadLibraryTask() }
            }
        }

        // ----------------------------
        // Helper to safely run JNI calls
        // ----------------------------
        private fun <T> runIfLoaded(jniCall: () -> T): T? {
            return try {
                // Tries a load on demand; if the library is still not loaded, null is returned
                // instead of calling the native function.
                if (!nativeLoaded) ensureLoaded()
                if (!nativeLoaded) null else jniCall()
            } catch (e: Exception) {
                null
            }
        }

        // ----------------------------
        // Safe JNI wrapper functions
        // ----------------------------
        fun safeGetHashAlgorithm(): String? = runIfLoaded { getHashAlgorithm() }
        /**
         * Return type is inferred as String? from runIfLoaded.
         */
        fun safeGetSSLPinning() = runIfLoaded { getSSLPinning() }
        fun safeGetDomain(): String? = runIfLoaded { getDomain() }
        fun safeGetAesAlgorithm(): String? = runIfLoaded { getAesAlgorithm() }

    }

    // ----------------------------
    // Fallback defaults
    // ----------------------------
    fun getHashAlgorithmOrDefault(default: String = decryptString(
        byteArrayOf(-21, 39, -7, -118, -38, -36, 9, 78, -29, 44, -119, 120, -53, -1, -74, 123, 99, 81, -118, -91, 111, -58, -3, -88, 111, -98, 41, 106, 89, -74, -7, -10, 43, -56, 82)
    )!!): String = safeGetHashAlgorithm() ?: default

    /**
     * The default expression runs only when the caller omits the argument, and !! throws
     * NullPointerException if decryption yields null; the native value wins whenever the library
     * is loaded and the call returns non-null.
     */
    fun getDomainOrDefault(default: String = decryptString(
        byteArrayOf(30, -6, 51, 122, 37, -76, 25, 7, 54, 83, 88, 98, 32, 69, 23, -107, -7, -111, -118, -79, 60, -14, 63, -116, 112, -60, -85, 5, -52, 25, -20, 55, -44, -57, -125, 25, -33)
    )!!): String = safeGetDomain() ?: default

}
