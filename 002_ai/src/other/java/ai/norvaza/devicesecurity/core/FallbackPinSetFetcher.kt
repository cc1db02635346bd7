/*
 * Downloads host pin sets for the configured environment and falls back to a cached copy whenever
 * the download or its parsing fails. fetch picks a base URL from NativeKeys and sends one
 * asynchronous OkHttp request through a client that carries RuntimeIntegrityGuard's network
 * interceptor. Each outcome path calls onComplete once. It passes either the parsed remote list,
 * after the raw body is written to cacheFile, or whatever loadCachedPinSets returns. cacheFile
 * links the two paths: fetch writes it and loadCachedPinSets reads it.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.NativeKeys
import ai.norvaza.devicesecurity.RuntimeIntegrityGuard
import ai.norvaza.devicesecurity.SenseLog
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class FallbackPinSetFetcher(
    private val cacheFile: File,
    private val environment: String
) {

    /**
     * Built on first use and then reused by every fetch. With 10-second connect and read timeouts,
     * a stalled server ends in onFailure and so in the cached fallback.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .addNetworkInterceptor(RuntimeIntegrityGuard.networkInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun fetch(onComplete: (List<SdkSensePinSet>?) -> Unit) {
        // The comparison string is decrypted on every fetch. Any other environment value, or a
        // null from decryption, selects the UAT URL.
        val baseUrl = when (environment) {
            decryptConfigString(byteArrayOf(0x6D.toByte(), 0x26.toByte(), 0x63.toByte(), 0x4.toByte(), 0x72.toByte(), 0xB5.toByte(), 0xAE.toByte(), 0x79.toByte(), 0xAF.toByte(), 0x65.toByte(), 0xE1.toByte(), 0x49.toByte(), 0x94.toByte(), 0xD8.toByte(), 0xEA.toByte(), 0x6C.toByte(), 0x4F.toByte(), 0x71.toByte(), 0x49.toByte(), 0x1F.toByte(), 0x34.toByte(), 0xA3.toByte(), 0x52.toByte(), 0xBA.toByte(), 0x73.toByte(), 0x8C.toByte(), 0xA7.toByte(), 0xFF.toByte(), 0x61.toByte(), 0x42.toByte(), 0x49.toByte(), 0x37.toByte())) -> NativeKeys.s3LiveUrl
            else                    -> NativeKeys.s3UatUrl
        }
        // baseUrl must end in a slash, since "pinsets" is appended with no separator.
        val pinsetUrl = "${baseUrl}pinsets"

        val request = Request.Builder().url(pinsetUrl).build()

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so
        // onComplete is not called on the caller's thread.
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                onComplete(loadCachedPinSets())
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A non-2xx status is handled the same way as a network failure.
                if (!response.isSuccessful) {
                    onComplete(loadCachedPinSets())
                    return
                }

                val body = response.body?.bytes()
                if (body == null) {
                    onComplete(loadCachedPinSets())
                    return
                }

                // Any parse error, such as a missing key or a wrong value type, drops the remote
                // data and leaves the cache file untouched.
                val remotePinSets = try {
                    parsePinSets(body)
                } catch (e: Exception) {
                    onComplete(loadCachedPinSets())
                    return
                }
                // Only a body that parsed is cached; a failed write leaves the old copy.
                try {
                    cacheFile.writeBytes(body)
                } catch (e: IOException) {
                }
                // expiresAt must be present for parsing to succeed but is not carried into
                // SdkSensePinSet. An empty hosts array yields an empty list here, not null.
                onComplete(remotePinSets.map { SdkSensePinSet(it.host, it.pins) })
            }
        })
    }

        // Parses the downloaded pin set JSON into RemotePinSet entries.
        internal fun parsePinSets(bytes: ByteArray): List<RemotePinSet> {
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val hosts = root.getJSONArray(decryptConfigString(byteArrayOf(0xAC.toByte(), 0x99.toByte(), 0xDC.toByte(), 0xC4.toByte(), 0x47.toByte(), 0xDC.toByte(), 0x47.toByte(), 0x8.toByte(), 0xC.toByte(), 0xDB.toByte(), 0x34.toByte(), 0x41.toByte(), 0x45.toByte(), 0xDD.toByte(), 0xF5.toByte(), 0xE4.toByte(), 0x3F.toByte(), 0xB6.toByte(), 0x8D.toByte(), 0x5C.toByte(), 0x12.toByte(), 0xB1.toByte(), 0x7A.toByte(), 0xDB.toByte(), 0xE7.toByte(), 0xD7.toByte(), 0xA9.toByte(), 0x8.toByte(), 0xA2.toByte(), 0xCC.toByte(), 0xB4.toByte(), 0xB5.toByte(), 0x79.toByte(), 0x9A.toByte(), 0x2B.toByte())))
            return (0 until hosts.length()).map { i ->
                val obj = hosts.getJSONObject(i)
                val host = obj.getString(decryptConfigString(byteArrayOf(0xA8.toByte(), 0x72.toByte(), 0x10.toByte(), 0x6D.toByte(), 0x48.toByte(), 0x4B.toByte(), 0x88.toByte(), 0x1D.toByte(), 0x79.toByte(), 0x1C.toByte(), 0x4.toByte(), 0x7.toByte(), 0xC4.toByte(), 0x11.toByte(), 0xC5.toByte(), 0xC3.toByte(), 0x5A.toByte(), 0x4D.toByte(), 0xEB.toByte(), 0xEF.toByte(), 0xE6.toByte(), 0x22.toByte(), 0xFA.toByte(), 0x3F.toByte(), 0x41.toByte(), 0x8A.toByte(), 0xDD.toByte(), 0x9.toByte(), 0xF4.toByte(), 0xF4.toByte(), 0x7A.toByte(), 0x1.toByte())))
                val pinsArray = obj.getJSONArray(decryptConfigString(byteArrayOf(0x6D.toByte(), 0x63.toByte(), 0xD8.toByte(), 0x80.toByte(), 0x2B.toByte(), 0x3F.toByte(), 0xA1.toByte(), 0xB6.toByte(), 0x1D.toByte(), 0x58.toByte(), 0x57.toByte(), 0x32.toByte(), 0x2C.toByte(), 0xF4.toByte(), 0xCF.toByte(), 0xE6.toByte(), 0x85.toByte(), 0xEC.toByte(), 0x4D.toByte(), 0x9B.toByte(), 0x55.toByte(), 0xC8.toByte(), 0xB1.toByte(), 0xDD.toByte(), 0xA0.toByte(), 0x86.toByte(), 0xDD.toByte(), 0x51.toByte(), 0x74.toByte(), 0xD7.toByte(), 0x10.toByte(), 0x6D.toByte())))
                val pins = (0 until pinsArray.length()).map { pinsArray.getString(it) }
                RemotePinSet(
                    host = host,
                    pins = pins,
                    expiresAt = obj.getLong(decryptConfigString(byteArrayOf(0xCA.toByte(), 0x91.toByte(), 0x1.toByte(), 0x34.toByte(), 0x0.toByte(), 0x95.toByte(), 0x25.toByte(), 0x9F.toByte(), 0x39.toByte(), 0xA4.toByte(), 0xD4.toByte(), 0x29.toByte(), 0x6E.toByte(), 0x17.toByte(), 0xB.toByte(), 0xA8.toByte(), 0xEE.toByte(), 0xFC.toByte(), 0x11.toByte(), 0x1A.toByte(), 0xE9.toByte(), 0x97.toByte(), 0x79.toByte(), 0x39.toByte(), 0x8F.toByte(), 0xBA.toByte(), 0x13.toByte(), 0x1.toByte(), 0xF4.toByte(), 0x11.toByte(), 0x78.toByte(), 0x77.toByte(), 0x45.toByte(), 0xB1.toByte(), 0xA8.toByte(), 0x55.toByte(), 0xE4.toByte())))
                )
            }
        }

        /**
         * Returns null when the file is absent, when parseValid returns null, or when reading or
         * parsing throws, and only that last case is logged. Cached bytes go through
         * PinSetJsonParser rather than parsePinSets, so the checks they face are those of
         * parseValid.
         */
        internal fun loadCachedPinSets(): List<SdkSensePinSet>? {
            if (!cacheFile.exists()) return null
            return try {
                val pinSets = PinSetJsonParser.parseValid(cacheFile.readBytes()) ?: return null
                pinSets.map { SdkSensePinSet(it.host, it.pins) }
            } catch (e: Exception) {
                SenseLog.v("SenseLog - Pinning - Exception while parsing cached pinsets JSON $e")
                null
            }
        }

        // Decrypts an AES/GCM string whose first 12 bytes are the IV.
        private fun decryptConfigString(data: ByteArray): String? {
            val kMask = ByteArray(32) // placeholder key mask
            val kEnc = ByteArray(32) // placeholder key
            // The 32-byte AES-256 key is the byte-wise XOR of kMask and kEnc.
            val key = ByteArray(32) { i -> (kMask[i].toInt() xor kEnc[i].toInt()).toByte() }
            return try {
                // Input shorter than 12 bytes throws here and reaches the catch. With a 128-bit
                // tag, the last 16 bytes of the remainder are the GCM tag, so altered ciphertext
                // fails in doFinal.
                val iv = data.copyOfRange(0, 12)
                val ciphertext = data.copyOfRange(12, data.size)
                val spec = javax.crypto.spec.GCMParameterSpec(128, iv)
                val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), spec)
                String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } catch (e: Throwable) {
                // Any failure, including a bad tag, goes to ProcessUtils.exitProcess(1). The null
                // below is returned only if that call comes back.
                unnamed.ProcessUtils.exitProcess(1)
                null
            }
        }
    }
