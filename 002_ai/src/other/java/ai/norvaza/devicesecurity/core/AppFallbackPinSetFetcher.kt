/*
 * Requests a list of per-host certificate pin sets from a server, keeps the raw JSON reply in
 * cacheFile, and hands the result to a callback as SensePinSet objects. fetch posts a small JSON
 * body through the Retrofit ApiService. On an HTTP error, an empty body, a parse error or a
 * transport failure, it falls back to loadCachedPinSets, which rejects the whole cache if any
 * entry has expired. parsePinSets serves both the network reply and the cached file, so both share
 * one JSON layout. Every JSON key, payload value and media type string is held as AES-GCM
 * ciphertext and decrypted at use by decryptString.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.ApiService
import ai.norvaza.devicesecurity.RuntimeIntegrityGuard
import ai.norvaza.devicesecurity.SecureNetwork
import java.io.File
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.ProcessUtils

class AppFallbackPinSetFetcher(
    private val cacheFile: File,
    private val environment: String
) {

    private val httpClient by lazy {
        OkHttpClient.Builder()
            .addNetworkInterceptor(RuntimeIntegrityGuard.networkInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns at once; the result arrives later through Retrofit's callback as the fresh list, the
     * cached list, or null when no usable cache exists. Each branch below calls onComplete once
     * and then stops.
     */
    fun fetch(onComplete: (List<SensePinSet>?) -> Unit) {
        // Built when first read at the enqueue call, from the Retrofit instance that
        // SecureNetwork.getRetrofitSSL supplies.
        val service by lazy {
            SecureNetwork.getRetrofitSSL().create(ApiService::class.java)
        }

        // The body is one JSON object with a single key/value pair, both decrypted here before any
        // request is made.
        val payload = JSONObject().apply {
            put(decryptString(byteArrayOf(
                (0xC1).toByte(), (0x21).toByte(), (0x3F).toByte(), (0x30).toByte(), (0xB1).toByte(), (0x64).toByte(), (0x54).toByte(), (0xB3).toByte(), (0xFC).toByte(), (0xD7).toByte(), (0x61).toByte(), (0xCC).toByte(), (0x7B).toByte(), (0xA6).toByte(), (0x90).toByte(), (0x0C).toByte(), (0x59).toByte(), (0x1E).toByte(), (0x1A).toByte(), (0x22).toByte(), (0x17).toByte(), (0x84).toByte(), (0x4C).toByte(), (0x98).toByte(), (0x0E).toByte(), (0x9B).toByte(), (0x8C).toByte(), (0x9B).toByte(), (0x2C).toByte(), (0x71).toByte(), (0x09).toByte(), (0x26).toByte()
            )), decryptString(byteArrayOf(
                (0x43).toByte(), (0x5B).toByte(), (0x65).toByte(), (0x1B).toByte(), (0x58).toByte(), (0x11).toByte(), (0x46).toByte(), (0xB2).toByte(), (0x8E).toByte(), (0xE2).toByte(), (0x8D).toByte(), (0x36).toByte(), (0x79).toByte(), (0xF3).toByte(), (0x37).toByte(), (0xF8).toByte(), (0xCE).toByte(), (0xA3).toByte(), (0xDD).toByte(), (0x12).toByte(), (0x26).toByte(), (0xD5).toByte(), (0xE0).toByte(), (0xDB).toByte(), (0xA3).toByte(), (0x12).toByte(), (0x7D).toByte(), (0xF6).toByte(), (0x98).toByte(), (0x2E).toByte(), (0x26).toByte(), (0x4F).toByte(), (0xE0).toByte(), (0x6A).toByte(), (0xC6).toByte()
            )))
        }

        // decryptString returns null only from its failure branch, after
        // ProcessUtils.exitProcess(1) has been called.
        val requestBody = payload.toString().toRequestBody(decryptString(byteArrayOf(
            (0x33).toByte(), (0x17).toByte(), (0x51).toByte(), (0x8C).toByte(), (0x7B).toByte(), (0x0C).toByte(), (0x3A).toByte(), (0x99).toByte(), (0x7E).toByte(), (0x03).toByte(), (0x48).toByte(), (0x53).toByte(), (0xFE).toByte(), (0x59).toByte(), (0xE0).toByte(), (0xB8).toByte(), (0x01).toByte(), (0x19).toByte(), (0x2D).toByte(), (0xA3).toByte(), (0x7A).toByte(), (0xE2).toByte(), (0xEE).toByte(), (0x20).toByte(), (0xA4).toByte(), (0x7E).toByte(), (0xEC).toByte(), (0x3D).toByte(), (0xD4).toByte(), (0x83).toByte(), (0xCC).toByte(), (0xBA).toByte(), (0xA6).toByte(), (0x39).toByte(), (0xD8).toByte(), (0xBE).toByte(), (0xAE).toByte(), (0x69).toByte(), (0x49).toByte(), (0x46).toByte(), (0x60).toByte(), (0xB6).toByte(), (0xEC).toByte(), (0xB8).toByte()
        ))!!.toMediaType())

        // enqueue runs the call off the caller's thread; Retrofit then calls exactly one of
        // onResponse or onFailure.
        service.getSslKeys(requestBody).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Non-2xx status codes take the else branch and fall back to the cache.
                if (response.isSuccessful) {
                    if (!response.isSuccessful) {
                        onComplete(loadCachedPinSets())
                        return
                    }

                    // bytes() reads the whole body into memory; a null body falls back to the
                    // cache.
                    val responseBody = response.body()?.bytes()
                    if (responseBody == null) {
                        onComplete(loadCachedPinSets())
                        return
                    }

                    // Fresh pin sets are passed on without the expiry check that cached ones must
                    // pass. A body that does not parse falls back to the cache and is not stored.
                    val pinSets = try {
                        // org.json throws JSONException on malformed JSON, a missing key or a
                        // wrong value type, and that is caught below.
                        parsePinSets(responseBody)
                    } catch (e: Exception) {
                        onComplete(loadCachedPinSets())
                        return
                    }

                    // The raw body is written only once it parsed, so the cache holds exactly the
                    // bytes the server sent, and loadCachedPinSets later parses that same format.
                    cacheFile.writeBytes(responseBody)
                    // AppRemotePinSet is narrowed to SensePinSet, dropping expiresAt, so callers
                    // never see expiry times.
                    onComplete(pinSets.map {
                        SensePinSet(it.host, it.pins)
                    })
                } else {
                    onComplete(loadCachedPinSets())
                }
            }

            // Transport failures such as timeouts, refused connections or TLS errors end here, and
            // the cache is used instead.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onComplete(loadCachedPinSets())
            }
        })
    }

    /**
     * Returns null when the file is missing or any entry has expired; otherwise it returns every
     * cached entry in file order. A file that fails to parse makes parsePinSets throw, and this
     * method does not catch that.
     */
    private fun loadCachedPinSets(): List<SensePinSet>? {
        if (!cacheFile.exists()) return null

        val data = cacheFile.readBytes()
        val appPinSets = parsePinSets(data)
        // Expiry is compared in whole seconds. For example, 1_700_000_000_900 ms becomes
        // 1_700_000_000, and an entry whose expiresAt equals that value already counts as expired
        // because the test is <=.
        val now = System.currentTimeMillis() / 1000

        // The whole cache is discarded as soon as any entry has expired
        val pinSets = if (appPinSets.any { it.expiresAt <= now }) {
            null
        } else {
            appPinSets
        }

        return pinSets?.map { SensePinSet(it.host, it.pins) }
    }

    /**
     * Expects a root object holding an array of objects, each with a string read into host, an
     * array of strings and a long expiry. A missing key or a wrong type throws. The result keeps
     * array order, and repeated hosts are not merged.
     */
    private fun parsePinSets(data: ByteArray): List<AppRemotePinSet> {
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        val root = JSONObject(String(data))
        val array = root.getJSONArray(decryptString(byteArrayOf(
            (0x1E).toByte(), (0x8E).toByte(), (0x35).toByte(), (0x49).toByte(), (0xD6).toByte(), (0xD6).toByte(), (0x67).toByte(), (0x14).toByte(), (0xFD).toByte(), (0x37).toByte(), (0xDF).toByte(), (0xF9).toByte(), (0x7F).toByte(), (0x38).toByte(), (0x88).toByte(), (0xBD).toByte(), (0x4F).toByte(), (0x4B).toByte(), (0xC0).toByte(), (0x6B).toByte(), (0x70).toByte(), (0x8A).toByte(), (0x08).toByte(), (0xA4).toByte(), (0x23).toByte(), (0xC1).toByte(), (0xD1).toByte(), (0x41).toByte(), (0xFD).toByte(), (0xC5).toByte(), (0x6F).toByte(), (0x07).toByte(), (0x67).toByte(), (0x7A).toByte(), (0xC4).toByte()
        )))

        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val host = item.getString(decryptString(byteArrayOf(
                (0x5B).toByte(), (0xF3).toByte(), (0x0D).toByte(), (0x20).toByte(), (0x83).toByte(), (0xC2).toByte(), (0x65).toByte(), (0x11).toByte(), (0x91).toByte(), (0xB6).toByte(), (0x65).toByte(), (0xFC).toByte(), (0x5D).toByte(), (0xC1).toByte(), (0xB3).toByte(), (0x7C).toByte(), (0x80).toByte(), (0x19).toByte(), (0x86).toByte(), (0xF5).toByte(), (0x4D).toByte(), (0xE0).toByte(), (0x1A).toByte(), (0xFE).toByte(), (0x5A).toByte(), (0x2E).toByte(), (0x04).toByte(), (0x50).toByte(), (0x94).toByte(), (0xF8).toByte(), (0xD3).toByte(), (0xAA).toByte()
            )))
            val pins = item.getJSONArray(decryptString(byteArrayOf(
                (0x93).toByte(), (0x2A).toByte(), (0x7A).toByte(), (0x44).toByte(), (0xB6).toByte(), (0x98).toByte(), (0xC1).toByte(), (0xEE).toByte(), (0x7F).toByte(), (0x89).toByte(), (0x5C).toByte(), (0x94).toByte(), (0x6F).toByte(), (0xD2).toByte(), (0x2B).toByte(), (0x73).toByte(), (0xBD).toByte(), (0x24).toByte(), (0x71).toByte(), (0x2B).toByte(), (0x97).toByte(), (0xB2).toByte(), (0x96).toByte(), (0xF7).toByte(), (0x22).toByte(), (0x5C).toByte(), (0xA9).toByte(), (0xA5).toByte(), (0xC5).toByte(), (0x5B).toByte(), (0xB4).toByte(), (0xA3).toByte()
            )))
            // An empty pins array yields an empty list rather than an error.
            val pinValues = (0 until pins.length()).map { pins.getString(it) }

            AppRemotePinSet(
                host = host,
                pins = pinValues,
                expiresAt = item.getLong(decryptString(byteArrayOf(
                    (0x21).toByte(), (0xE8).toByte(), (0xE1).toByte(), (0x8E).toByte(), (0x8B).toByte(), (0x08).toByte(), (0xA1).toByte(), (0x21).toByte(), (0x9F).toByte(), (0x53).toByte(), (0xB7).toByte(), (0x2D).toByte(), (0x56).toByte(), (0xB0).toByte(), (0x5E).toByte(), (0x19).toByte(), (0xED).toByte(), (0x5E).toByte(), (0x01).toByte(), (0xA1).toByte(), (0xCD).toByte(), (0xD2).toByte(), (0xF8).toByte(), (0x65).toByte(), (0x12).toByte(), (0x26).toByte(), (0x2C).toByte(), (0x33).toByte(), (0x4E).toByte(), (0x8F).toByte(), (0x0D).toByte(), (0x17).toByte(), (0x2A).toByte(), (0x18).toByte(), (0xA1).toByte(), (0xCE).toByte(), (0x04).toByte()
                )))
            )
        }
    }

    /**
     * Builds the 32-byte AES-256 key, splits the input into nonce and ciphertext, and decrypts it
     * with AES-GCM. GCM verifies the tag, so any altered byte makes doFinal throw. Inputs shorter
     * than 12 bytes fail in copyOfRange, and inputs shorter than 28 bytes fail in doFinal.
     */
    private fun decryptString(encryptedData: ByteArray): String? {
        val keyBytes1 = byteArrayOf(
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte()
        )

        val keyBytes2 = byteArrayOf(
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte()
        )

        // The AES key is the XOR of the two halves above
        val keyBytes = ByteArray(32)
        for (i in 0 until 32) {
            // Each key byte is combined bytewise; for example, 0x5A xor 0x0F gives 0x55.
            keyBytes[i] = (keyBytes1[i].toInt() xor keyBytes2[i].toInt()).toByte()
        }

        return try {
            // Layout: 12-byte nonce followed by ciphertext and GCM tag
            val nonce = encryptedData.copyOfRange(0, 12)
            // Everything after the nonce is passed on, with the tag still at the end.
            val ciphertextWithTag = encryptedData.copyOfRange(12, encryptedData.size)

            val secretKey = SecretKeySpec(keyBytes, "AES")
            // 128 is the tag length in bits, so the last 16 bytes of ciphertextWithTag are the
            // tag. A 44-byte input therefore splits into a 12-byte nonce, 16 bytes of ciphertext
            // and a 16-byte tag, giving 16 bytes of plaintext.
            val gcmParameterSpec = GCMParameterSpec(128, nonce)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)

            val decryptedBytes = cipher.doFinal(ciphertextWithTag)
            // The plaintext is decoded as UTF-8, so the encrypted strings must hold UTF-8 text.
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Throwable) {
            // Any failure, including a bad tag, a short input or a missing cipher provider,
            // reaches ProcessUtils.exitProcess(1). The null that follows is returned only if that
            // call returns.
            ProcessUtils.exitProcess(1)
            null
        }
    }
}
