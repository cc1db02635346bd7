/*
 * Records timestamps for one request cycle of fetching custom alerts and writes each milestone to
 * the Android log with elapsed times. requestStarted clears all stamps and one-shot flags. The
 * response, decode and publish callbacks then each stamp their moment and log the gap from the
 * request and from the previous stage. The enqueue and visibility callbacks ignore identifiers
 * that CustomAlertSecurity does not own. They log only the first owned alert of the cycle, plus
 * the first one seen after the policy was published, each guarded by its own AtomicBoolean. The
 * log tag and several fixed texts are stored as AES-GCM blobs and turned back into strings by
 * decodeString where they are used.
 */
package ai.norvaza.devicesecurity

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import unnamed.ProcessUtils

/**
 * A singleton, so all stamps and flags are process-wide and shared by every caller. A second
 * requestStarted while a cycle is running wipes the first cycle's stamps.
 */
object CustomAlertLatency {
    /**
     * Decoded once when the object is initialized, then passed as the tag to every Log.i call
     * below.
     */
    private val logTag = decodeString(
        byteArrayOf(
            134.toByte(), 235.toByte(), 139.toByte(), 34.toByte(), 177.toByte(), 45.toByte(), 197.toByte(),
            81.toByte(), 237.toByte(), 184.toByte(), 153.toByte(), 181.toByte(), 181.toByte(), 203.toByte(),
            154.toByte(), 243.toByte(), 194.toByte(), 120.toByte(), 58.toByte(), 165.toByte(), 78.toByte(),
            166.toByte(), 29.toByte(), 83.toByte(), 147.toByte(), 125.toByte(), 104.toByte(), 116.toByte(),
            145.toByte(), 37.toByte(), 87.toByte(), 19.toByte(), 188.toByte(), 69.toByte(), 143.toByte(),
            14.toByte(), 149.toByte(), 157.toByte(), 196.toByte(), 51.toByte(), 213.toByte(), 185.toByte(),
            49.toByte(), 49.toByte(), 186.toByte(), 49.toByte(), 192.toByte(), 253.toByte(), 109.toByte(),
            226.toByte(), 172.toByte()
        )
    )

    /**
     * Every stamp is in SystemClock.elapsedRealtime milliseconds, and 0 means the stage has not
     * been reached in this cycle. The helpers turn a 0 start into -1 in the log. Volatile makes a
     * stamp written on one thread visible to callbacks on another.
     */
    @Volatile private var requestStartedAt: Long = 0L
    @Volatile private var responseReceivedAt: Long = 0L
    @Volatile private var responseDecodedAt: Long = 0L
    @Volatile private var policyPublishedAt: Long = 0L
    @Volatile private var alertEnqueuedAt: Long = 0L
    @Volatile private var afterPolicyEnqueuedAt: Long = 0L
    /**
     * One-shot flags: compareAndSet(false, true) lets only the first caller in each cycle log,
     * even when several threads race.
     */
    private val firstAlertEnqueued = AtomicBoolean(false)
    private val firstAlertVisible = AtomicBoolean(false)
    private val firstAlertAfterPolicyEnqueued = AtomicBoolean(false)
    private val firstAlertAfterPolicyVisible = AtomicBoolean(false)

    fun requestStarted() {
        requestStartedAt = SystemClock.elapsedRealtime()
        // Clearing the later stamps stops a new cycle from measuring against the previous one. For
        // example, a stale policyPublishedAt would make the first enqueue look as if it came after
        // the policy.
        responseReceivedAt = 0L
        responseDecodedAt = 0L
        policyPublishedAt = 0L
        alertEnqueuedAt = 0L
        afterPolicyEnqueuedAt = 0L
        // Re-arms the one-shot logs so the next cycle reports its own first alert.
        firstAlertEnqueued.set(false)
        firstAlertVisible.set(false)
        firstAlertAfterPolicyEnqueued.set(false)
        firstAlertAfterPolicyVisible.set(false)
        Log.i(
            logTag,
            decodeString(
                byteArrayOf(
                    13.toByte(), 6.toByte(), 146.toByte(), 15.toByte(), 27.toByte(), 217.toByte(), 139.toByte(),
                    218.toByte(), 15.toByte(), 78.toByte(), 53.toByte(), 105.toByte(), 88.toByte(), 98.toByte(),
                    129.toByte(), 224.toByte(), 22.toByte(), 37.toByte(), 55.toByte(), 19.toByte(), 139.toByte(),
                    209.toByte(), 218.toByte(), 231.toByte(), 216.toByte(), 233.toByte(), 117.toByte(), 134.toByte(),
                    38.toByte(), 223.toByte(), 89.toByte(), 111.toByte(), 189.toByte(), 72.toByte(), 180.toByte(),
                    191.toByte(), 78.toByte(), 126.toByte(), 65.toByte(), 100.toByte(), 15.toByte(), 235.toByte(),
                    181.toByte(), 227.toByte(), 148.toByte()
                )
            )
        )
    }

    fun responseReceived(code: Int) {
        // Kept so that responseDecoded can report decode_ms from it.
        responseReceivedAt = SystemClock.elapsedRealtime()
        Log.i(
            logTag,
            "api_response_received code=" +
                code.toString() +
                " elapsed_ms=" +
                elapsedSinceRequest(responseReceivedAt).toString()
        )
    }

    fun responseFailed(message: String?) {
        // A failure is only logged, never stored, so the other stamps of this cycle are left as
        // they were. The error text is empty when message is null.
        val now = SystemClock.elapsedRealtime()
        Log.i(
            logTag,
            "api_request_failed elapsed_ms=" +
                elapsedSinceRequest(now).toString() +
                " error=" +
                (message ?: "")
        )
    }

    fun responseDecoded(alertCount: Int) {
        // decode_ms example: received at 10400 and decoded at 10430 gives 30. If responseReceived
        // was not called this cycle, the start is 0 and -1 is logged.
        responseDecodedAt = SystemClock.elapsedRealtime()
        Log.i(
            logTag,
            "api_response_decoded alerts=" +
                alertCount.toString() +
                " elapsed_ms=" +
                elapsedSinceRequest(responseDecodedAt).toString() +
                " decode_ms=" +
                durationBetween(responseReceivedAt, responseDecodedAt).toString()
        )
    }

    fun policyPublished(alertCount: Int) {
        // publish_ms runs from the decode stamp. This stamp also switches alertEnqueued and
        // alertVisible into their after-policy branches.
        policyPublishedAt = SystemClock.elapsedRealtime()
        Log.i(
            logTag,
            "custom_policy_published alerts=" +
                alertCount.toString() +
                " elapsed_ms=" +
                elapsedSinceRequest(policyPublishedAt).toString() +
                " publish_ms=" +
                durationBetween(responseDecodedAt, policyPublishedAt).toString()
        )
    }

    fun alertEnqueued(identifier: String) {
        // Identifiers not owned by CustomAlertSecurity return before any timing, so other alerts
        // never use up the one-shot flags.
        if (!CustomAlertSecurity.owns(identifier)) return
        // One clock reading serves both blocks, so the two lines logged by a single call carry
        // identical times.
        val now = SystemClock.elapsedRealtime()
        if (firstAlertEnqueued.compareAndSet(false, true)) {
            // Set only for the very first owned alert of the cycle. alertVisible measures
            // enqueue_to_visible_ms from it, whichever identifier later becomes visible.
            alertEnqueuedAt = now
            // Picks one of two stored source labels, depending on whether the policy was published
            // before this enqueue.
            val policyStatus = if (policyPublishedAt > 0L) {
                decodeString(
                    byteArrayOf(
                        221.toByte(), 195.toByte(), 111.toByte(), 146.toByte(), 223.toByte(), 160.toByte(), 177.toByte(),
                        117.toByte(), 25.toByte(), 104.toByte(), 113.toByte(), 137.toByte(), 34.toByte(), 90.toByte(),
                        90.toByte(), 228.toByte(), 210.toByte(), 56.toByte(), 219.toByte(), 188.toByte(), 180.toByte(),
                        72.toByte(), 58.toByte(), 223.toByte(), 148.toByte(), 11.toByte(), 250.toByte(), 194.toByte(),
                        9.toByte(), 232.toByte(), 217.toByte(), 30.toByte(), 146.toByte(), 253.toByte(), 84.toByte(),
                        79.toByte(), 32.toByte(), 71.toByte(), 36.toByte(), 172.toByte(), 173.toByte(), 85.toByte()
                    )
                )
            } else {
                decodeString(
                    byteArrayOf(
                        187.toByte(), 66.toByte(), 111.toByte(), 200.toByte(), 80.toByte(), 71.toByte(), 129.toByte(),
                        202.toByte(), 67.toByte(), 133.toByte(), 208.toByte(), 136.toByte(), 159.toByte(), 153.toByte(),
                        133.toByte(), 206.toByte(), 175.toByte(), 224.toByte(), 81.toByte(), 80.toByte(), 18.toByte(),
                        78.toByte(), 56.toByte(), 61.toByte(), 150.toByte(), 31.toByte(), 201.toByte(), 250.toByte(),
                        43.toByte(), 134.toByte(), 129.toByte(), 243.toByte(), 10.toByte(), 209.toByte(), 19.toByte(),
                        206.toByte(), 157.toByte(), 79.toByte(), 7.toByte(), 7.toByte(), 22.toByte(), 181.toByte()
                    )
                )
            }
            // If the policy is not yet published, after_policy_ms logs -1 because durationBetween
            // sees a 0 start.
            Log.i(
                logTag,
                "first_custom_alert_enqueued identifier=" +
                    identifier +
                    " source=" +
                    policyStatus +
                    " elapsed_ms=" +
                    elapsedSinceRequest(now).toString() +
                    " after_policy_ms=" +
                    durationBetween(policyPublishedAt, now).toString()
            )
        }
        // Independent of the first block. When the policy is already out, one call logs both
        // lines; when the first alert came earlier, a later enqueue fills this slot instead.
        // Example: policy at 2000 with enqueues at 1900 and 2050 gives after_policy_ms=50 from the
        // 2050 call.
        if (policyPublishedAt > 0L && firstAlertAfterPolicyEnqueued.compareAndSet(false, true)) {
            // Kept for the after-policy visibility line, which measures from here rather than from
            // alertEnqueuedAt.
            afterPolicyEnqueuedAt = now
            Log.i(
                logTag,
                "first_custom_alert_after_policy_enqueued identifier=" +
                    identifier +
                    " elapsed_ms=" +
                    elapsedSinceRequest(now).toString() +
                    " after_policy_ms=" +
                    durationBetween(policyPublishedAt, now).toString()
            )
        }
    }

    fun alertVisible(identifier: String) {
        // Same ownership filter as in alertEnqueued.
        if (!CustomAlertSecurity.owns(identifier)) return
        val now = SystemClock.elapsedRealtime()
        // enqueue_to_visible_ms is -1 when visibility arrives before any owned enqueue in this
        // cycle.
        if (firstAlertVisible.compareAndSet(false, true)) {
            val policyStatus = if (policyPublishedAt > 0L) {
                decodeString(
                    byteArrayOf(
                        221.toByte(), 195.toByte(), 111.toByte(), 146.toByte(), 223.toByte(), 160.toByte(), 177.toByte(),
                        117.toByte(), 25.toByte(), 104.toByte(), 113.toByte(), 137.toByte(), 34.toByte(), 90.toByte(),
                        90.toByte(), 228.toByte(), 210.toByte(), 56.toByte(), 219.toByte(), 188.toByte(), 180.toByte(),
                        72.toByte(), 58.toByte(), 223.toByte(), 148.toByte(), 11.toByte(), 250.toByte(), 194.toByte(),
                        9.toByte(), 232.toByte(), 217.toByte(), 30.toByte(), 146.toByte(), 253.toByte(), 84.toByte(),
                        79.toByte(), 32.toByte(), 71.toByte(), 36.toByte(), 172.toByte(), 173.toByte(), 85.toByte()
                    )
                )
            } else {
                decodeString(
                    byteArrayOf(
                        187.toByte(), 66.toByte(), 111.toByte(), 200.toByte(), 80.toByte(), 71.toByte(), 129.toByte(),
                        202.toByte(), 67.toByte(), 133.toByte(), 208.toByte(), 136.toByte(), 159.toByte(), 153.toByte(),
                        133.toByte(), 206.toByte(), 175.toByte(), 224.toByte(), 81.toByte(), 80.toByte(), 18.toByte(),
                        78.toByte(), 56.toByte(), 61.toByte(), 150.toByte(), 31.toByte(), 201.toByte(), 250.toByte(),
                        43.toByte(), 134.toByte(), 129.toByte(), 243.toByte(), 10.toByte(), 209.toByte(), 19.toByte(),
                        206.toByte(), 157.toByte(), 79.toByte(), 7.toByte(), 7.toByte(), 22.toByte(), 181.toByte()
                    )
                )
            }
            Log.i(
                logTag,
                "first_custom_alert_visible identifier=" +
                    identifier +
                    " source=" +
                    policyStatus +
                    " elapsed_ms=" +
                    elapsedSinceRequest(now).toString() +
                    " enqueue_to_visible_ms=" +
                    elapsedSinceEnqueue(now).toString()
            )
        }
        // If afterPolicyEnqueuedAt is still 0, or later than now, durationBetween yields -1 for
        // enqueue_to_visible_ms.
        if (policyPublishedAt > 0L && firstAlertAfterPolicyVisible.compareAndSet(false, true)) {
            Log.i(
                logTag,
                "first_custom_alert_after_policy_visible identifier=" +
                    identifier +
                    " elapsed_ms=" +
                    elapsedSinceRequest(now).toString() +
                    " enqueue_to_visible_ms=" +
                    durationBetween(afterPolicyEnqueuedAt, now).toString()
            )
        }
    }

    // -1 when no request has been started yet
    private fun elapsedSinceRequest(now: Long): Long =
        if (requestStartedAt > 0L) (now - requestStartedAt).coerceAtLeast(0L) else -1L

    // -1 when the start is unset or lies after the end
    private fun durationBetween(start: Long, end: Long): Long =
        if (start > 0L && end >= start) end - start else -1L

    // -1 when no alert has been enqueued yet
    private fun elapsedSinceEnqueue(now: Long): Long =
        if (alertEnqueuedAt > 0L) (now - alertEnqueuedAt).coerceAtLeast(0L) else -1L

    // AES-GCM: the first 12 bytes are the IV, the rest is ciphertext plus tag
    private fun decodeString(data: ByteArray): String? {
        return try {
            // Placeholder key halves; the AES key is their XOR
            val half1 = ByteArray(32)
            val half2 = ByteArray(32)
            val keyArray = ByteArray(32) { i -> (half1[i].toInt() xor half2[i].toInt()).toByte() }
            // Input shorter than 12 bytes makes copyOfRange throw, which lands in the catch below.
            val iv = data.copyOfRange(0, 12)
            val ciphertextAndTag = data.copyOfRange(12, data.size)
            val secretKeySpec = SecretKeySpec(keyArray, "AES")
            // 128-bit tag: doFinal checks it and throws if the blob and key do not match.
            val gcmParameterSpec = GCMParameterSpec(128, iv)
            // A fresh Cipher on each call, since Cipher instances are not thread-safe and the
            // callbacks may run on different threads.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec)
            val plaintext = cipher.doFinal(ciphertextAndTag)
            // The plaintext bytes are read as UTF-8.
            String(plaintext, Charsets.UTF_8)
        } catch (t: Throwable) {
            // Any failure, such as a bad tag or short input, goes to ProcessUtils.exitProcess(1).
            // null is returned only if that call comes back.
            ProcessUtils.exitProcess(1)
            null
        }
    }
}
