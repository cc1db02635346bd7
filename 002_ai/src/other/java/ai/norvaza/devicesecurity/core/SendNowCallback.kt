/*
 * Handles the reply to one Retrofit upload call and forwards the outcome to a Sense.SenseListener.
 * onResponse first asks RuntimeIntegrityGuard whether requests are allowed, then sends either the
 * parsed body's data to onSuccess or an error text to onFailure. On a transport failure, the held
 * payload is handed to ApiQueueManager unless the cause is a RuntimeIntegrityException. All fixed
 * messages are stored as AES-GCM byte arrays and turned into text by decryptPayload only when
 * needed.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.RuntimeIntegrityException
import ai.norvaza.devicesecurity.RuntimeIntegrityGuard
import ai.norvaza.devicesecurity.Sense
import ai.norvaza.devicesecurity.requestData
import android.content.Context
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SendNowCallback(
    private val listener: Sense.SenseListener,
    private val context: Context,
    private val data: String
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

        // The guard is checked before the body is read, so a blocked request reports a fixed
        // message and returns without parsing anything.
        if (!RuntimeIntegrityGuard.isRequestAllowed()) {
            listener.onFailure(
                decryptPayload(
                    byteArrayOf(
        0xd8.toByte(), 0xe6.toByte(), 0x63.toByte(), 0xfc.toByte(), 0xa0.toByte(), 0x13.toByte(), 0x8c.toByte(), 0x1c.toByte(), 0x15.toByte(), 0xe9.toByte(), 0xbe.toByte(), 0xe0.toByte(), 0x9a.toByte(), 0x40.toByte(), 0xf7.toByte(), 0xf5.toByte(), 0xf3.toByte(), 0x65.toByte(), 0x2f.toByte(), 0x81.toByte(), 0x3f.toByte(), 0x48.toByte(), 0x9c.toByte(), 0x6b.toByte(), 0x90.toByte(), 0x01.toByte(), 0xf5.toByte(), 0xcd.toByte(), 0x84.toByte(), 0xee.toByte(), 0x66.toByte(), 0x12.toByte(),
        0x8e.toByte(), 0xfd.toByte(), 0x43.toByte(), 0x4a.toByte(), 0x86.toByte(), 0xc5.toByte(), 0x91.toByte(), 0x01.toByte(), 0x63.toByte(), 0x18.toByte(), 0x9e.toByte(), 0xff.toByte(), 0x2d.toByte(), 0xa3.toByte(), 0xa9.toByte(), 0xf0.toByte(), 0x06.toByte(), 0x52.toByte(), 0x8d.toByte(), 0xab.toByte(), 0x6c.toByte(), 0x06.toByte(), 0x34.toByte(), 0x77.toByte(), 0x7d.toByte(), 0x55.toByte(), 0x08.toByte(), 0xf6.toByte(), 0xd6.toByte(), 0xc7.toByte(), 0x0a.toByte(), 0x8d.toByte(), 0xc3.toByte()
    )))
            return
        }

        // Retrofit counts a response as successful only for HTTP codes 200 to 299; other codes
        // take the error branch below.
        if (response.isSuccessful) {

            // Handle the response body
            val responseBody = response.body()?.string() ?: run {
                // When the body is missing, this decrypted fallback text goes through the same
                // fromJson call as a real body.
                decryptPayload(
	byteArrayOf(
        0x24.toByte(), 0x7c.toByte(), 0xe5.toByte(), 0xa6.toByte(), 0xbb.toByte(), 0xca.toByte(), 0x22.toByte(), 0xb6.toByte(), 0x77.toByte(), 0x94.toByte(), 0xac.toByte(), 0xd5.toByte(), 0x78.toByte(), 0x76.toByte(), 0x7c.toByte(), 0x14.toByte(), 0x73.toByte(), 0xc6.toByte(), 0xb3.toByte(), 0xca.toByte(), 0xe6.toByte(), 0x25.toByte(), 0xc5.toByte(), 0x14.toByte(), 0xe0.toByte(), 0x24.toByte(), 0xd9.toByte(), 0xdd.toByte(), 0x2f.toByte(), 0x0d.toByte()))
            }

            val responseBodyJSON = requestData.fromJson(responseBody)

            // Only the data field of the parsed object reaches the listener.
            listener.onSuccess(responseBodyJSON.data)

        } else {

            // Handle error response
            val errorBody = response.errorBody()?.string() ?: run {
                // The error text falls back from errorBody to body, then to a fixed decrypted
                // message.
                response.body()?.string() ?: run {
                    decryptPayload(
	byteArrayOf(
                            0x4c.toByte(), 0x67.toByte(), 0x21.toByte(), 0xd7.toByte(), 0x61.toByte(), 0xcc.toByte(), 0xe0.toByte(), 0x2d.toByte(), 0x33.toByte(), 0xfd.toByte(), 0x83.toByte(), 0xd8.toByte(), 0xbc.toByte(), 0xa8.toByte(), 0x65.toByte(), 0x36.toByte(), 0xab.toByte(), 0x2a.toByte(), 0x10.toByte(), 0xcc.toByte(), 0x98.toByte(), 0x3d.toByte(), 0x86.toByte(), 0x2e.toByte(), 0x27.toByte(), 0x7e.toByte(), 0xef.toByte(), 0xf9.toByte(), 0xa7.toByte(), 0x7c.toByte(), 0x85.toByte(), 0xe0.toByte(), 0x6d.toByte(), 0x51.toByte(), 0x6d.toByte(), 0xa3.toByte(), 0x6f.toByte(), 0x7a.toByte(), 0xf9.toByte(), 0xdc.toByte(), 0x49.toByte()))

                }
            }

            listener.onFailure(errorBody)

        }
    }

    /**
     * Retrofit calls this when the request could not complete or an exception was thrown while
     * building it or handling the response.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

        // An integrity exception skips the queue, while any other failure hands the original
        // payload to enqueueRequest with this callback's context.
        if (t !is RuntimeIntegrityException) {
            ApiQueueManager.enqueueRequest(context = context, payload = data)
        }

        // The fallback bytes equal those in the error branch, so both paths report the same text.
        listener.onFailure(
            t.message ?: decryptPayload(
	byteArrayOf(
        0x4c.toByte(), 0x67.toByte(), 0x21.toByte(), 0xd7.toByte(), 0x61.toByte(), 0xcc.toByte(), 0xe0.toByte(), 0x2d.toByte(), 0x33.toByte(), 0xfd.toByte(), 0x83.toByte(), 0xd8.toByte(), 0xbc.toByte(), 0xa8.toByte(), 0x65.toByte(), 0x36.toByte(), 0xab.toByte(), 0x2a.toByte(), 0x10.toByte(), 0xcc.toByte(), 0x98.toByte(), 0x3d.toByte(), 0x86.toByte(), 0x2e.toByte(), 0x27.toByte(), 0x7e.toByte(), 0xef.toByte(), 0xf9.toByte(), 0xa7.toByte(), 0x7c.toByte(), 0x85.toByte(), 0xe0.toByte(), 0x6d.toByte(), 0x51.toByte(), 0x6d.toByte(), 0xa3.toByte(), 0x6f.toByte(), 0x7a.toByte(), 0xf9.toByte(), 0xdc.toByte(), 0x49.toByte()))
        )
    }

    // Decrypts an AES-GCM payload whose first 12 bytes are the IV; the key is the XOR of two halves.
    private fun decryptPayload(payload: ByteArray): String? {
        val keyPart1 = ByteArray(32)

    val keyPart2 = ByteArray(32)

    // The two 32-byte halves are XORed byte by byte into a 32-byte AES key.
    val key = ByteArray(32) { i -> (keyPart1[i].toInt() xor keyPart2[i].toInt()).toByte() }

    return try {
        // A payload shorter than 12 bytes makes copyOfRange throw, which lands in the catch below.
        val iv = payload.copyOfRange(0, 12)
        // The rest holds the ciphertext followed by the tag; for example, 30 input bytes leave 18
        // here and 2 bytes of plaintext after the 16-byte tag.
        val ciphertext = payload.copyOfRange(12, payload.size)

        val secretKeySpec = javax.crypto.spec.SecretKeySpec(key, "AES")
        // The 128-bit tag length means doFinal checks the last 16 bytes and throws if they do not
        // match.
        val gcmParameterSpec = javax.crypto.spec.GCMParameterSpec(128, iv)

        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec)

        val decrypted = cipher.doFinal(ciphertext)
        String(decrypted, Charsets.UTF_8)
    } catch (t: Throwable) {
        // Any decryption failure, such as a short payload or a tag mismatch, calls exitProcess(1)
        // instead of returning text.
        unnamed.ProcessUtils.exitProcess(1)
        null
    }
}

}
