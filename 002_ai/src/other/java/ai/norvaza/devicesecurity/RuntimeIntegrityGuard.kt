/*
 * Checks the running process for tampering with a native check, both on a background schedule and
 * around every OkHttp call made through the exposed interceptor. startMonitoring records an
 * activity and starts a single-thread loop that checks every 200 ms for the first 2 s, then every
 * second, and stops at the first failure. A failed check sets a one-way compromised flag that
 * verifyNow, the interceptor and isRequestAllowed all read, and it schedules one alert. The alert
 * is shown on the main thread through Sense, or through UiQueueManager in a clone-app environment.
 * Intent extras and the thread name are held as encrypted byte arrays and decrypted each time they
 * are used.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.isCloneAppEnvironment
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import okhttp3.Interceptor
import unnamed.ProcessUtils
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A single process-wide instance, so every caller and activity shares the flags, the scheduler and
 * the handler below.
 */
object RuntimeIntegrityGuard {

    @Volatile
    private var compromised: Boolean = false

    /**
     * Makes only the first startMonitoring call start the check loop; later calls just replace the
     * attached activity.
     */
    private val monitoringStarted = AtomicBoolean(false)
    /**
     * Stays true while an alert attempt is pending or has succeeded. Only showAlertOnUi clears it,
     * after it runs out of retries, which lets a later verifyNow schedule a fresh attempt.
     */
    private val alertScheduled = AtomicBoolean(false)
    /**
     * Activity lookups and alert display must happen on the main thread, so alert work is posted
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the periodic checks and the clone lookup one after another, off the
     * main thread. Its priority is one below normal so it yields to UI work.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable: Runnable ->
        val enc0 = byteArrayOf(80,80,27,82,155.toByte(),196.toByte(),135.toByte(),171.toByte(),43,193.toByte(),60,180.toByte(),21,250.toByte(),184.toByte(),149.toByte(),25,33,145.toByte(),15,170.toByte(),132.toByte(),166.toByte(),112,172.toByte(),173.toByte(),47,104,180.toByte(),165.toByte(),106,213.toByte(),6,93,194.toByte(),195.toByte(),69,22,238.toByte(),109,180.toByte(),6,74,41,178.toByte(),153.toByte(),216.toByte(),207.toByte(),17,182.toByte(),194.toByte()); Thread(runnable, decryptString(enc0)).apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    /**
     * Checks before the request so nothing is sent once tampering is known, and checks again after
     * the response so a detection during the call still blocks the result.
     */
    private val networkInterceptor: Interceptor = Interceptor { chain ->
        if (!verifyNow()) {
            throw RuntimeIntegrityException()
        }
        val response = chain.proceed(chain.request())
        if (!verifyNow()) {
            // The response never reaches the caller, so it has to be closed here to release its
            // body and connection before the exception is thrown.
            response.close()
            throw RuntimeIntegrityException()
        }
        response
    }

    /**
     * Set at most once, and only through onAlertVisible after the process is flagged.
     */
    private val alertVisible = AtomicBoolean(false)
    private const val RAPID_INTERVAL_MS = 200L
    private const val SLOW_INTERVAL_MS = 1000L
    /**
     * For example, a check that finishes 1500 ms after start schedules the next one 200 ms later,
     * and one at 2500 ms waits 1000 ms.
     */
    private const val RAPID_WINDOW_MS = 2000L

    /**
     * A weak reference keeps the guard from holding a finished activity alive. Only the most
     * recently attached activity is kept.
     */
    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    /**
     * The base for the rapid window, taken from elapsedRealtime, which is monotonic and not moved
     * by wall-clock changes.
     */
    @Volatile
    private var monitorStartTime: Long = 0L

    fun getNetworkInterceptor(): Interceptor = networkInterceptor

    fun isRequestAllowed(): Boolean = !compromised

    /**
     * Replaces any earlier reference. The attached activity serves as the last fallback for
     * showing the alert and as the context for the clone lookup.
     */
    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun startMonitoring(activity: Activity) {
        attach(activity)
        // compareAndSet fails on every call after the first, so repeated calls never start a
        // second loop.
        if (!monitoringStarted.compareAndSet(false, true)) {
            return
        }
        monitorStartTime = SystemClock.elapsedRealtime()
        // A delay of 0 runs the first check right away on the scheduler thread, not on the
        // caller's thread.
        scheduleCheck(0)
    }

    /**
     * Returns true while the process still counts as intact. It runs on the calling thread, so the
     * interceptor pays the cost of the native check on every request and response.
     */
    fun verifyNow(): Boolean {
        // Once set, the compromised flag is never cleared, so every later call returns false
        // without running the native check again; it schedules the alert again once earlier
        // retries ran out.
        if (compromised) {
            scheduleAlertCheck()
            return false
        }
        if (detectFrida()) {
            compromised = true
            // Two threads can detect at once and both reach this call; the compareAndSet in
            // scheduleAlertCheck keeps it to a single alert attempt.
            scheduleAlertCheck()
        }
        return !compromised
    }

    /**
     * Ignored unless the process is already flagged, so a report that arrives before detection
     * changes nothing.
     */
    internal fun onAlertVisible(activity: Activity) {
        if (compromised) {
            alertVisible.compareAndSet(false, true)
        }
    }

    /**
     * Schedules a one-shot task. The loop continues only because periodicCheck schedules the next
     * run itself.
     */
    private fun scheduleCheck(delayMs: Long) {
        scheduler.schedule({ periodicCheck() }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Treats failure as detection: if the library does not load, or any Throwable is raised,
     * including Errors such as a failed native link, the result is true, exactly as a positive
     * check would be.
     */
    private fun detectFrida(): Boolean {
        return try {
            NativeKeys.ensureLoaded()
            if (!NativeKeys.isLoaded()) {
                true
            } else {
                NativeKeys.DetectFrida()
            }
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * The clone lookup runs on the scheduler thread and only its result is posted to the main
     * thread. Without an attached activity the lookup is skipped and the alert takes the non-clone
     * path.
     */
    private fun scheduleAlertCheck() {
        if (alertScheduled.compareAndSet(false, true)) {
            scheduler.execute {
                val clone = activityRef?.get()?.applicationContext?.let { isCloneAppEnvironment(it) } ?: false
                mainHandler.post { showAlertOnUi(clone) }
            }
        }
    }

    /**
     * Runs on the main thread. Counting the first attempt, there are 21 tries over roughly 5
     * seconds. If none succeeds, alertScheduled is cleared so the next verifyNow call starts over.
     */
    private fun showAlertOnUi(isClone: Boolean) {
        // Retries every 250 ms, up to 20 times, until an alert could be shown.
        fun tryShow(attempt: Int) {
            // Candidates are tried in a fixed order: the current activity, the host activity, then
            // the attached one. Any activity that is finishing or destroyed is dropped.
            val candidates = listOfNotNull(
                UiQueueManager.getCurrentActivity(),
                UiQueueManager.getHostActivity(),
                activityRef?.get()
            ).filter { !it.isFinishing && !it.isDestroyed }
            // A candidate with window focus wins. Otherwise the first one left in the order is
            // used.
            val active = candidates.firstOrNull { it.hasWindowFocus() } ?: candidates.firstOrNull()

            // isClone picks exactly one path. Outside a clone environment Sense shows the alert;
            // inside one the alert intent is queued as critical.
            val shown = !isClone && active != null && Sense.showCachedAlertsInUi(active)
            val enqueued = if (!shown && isClone && active != null) {
                UiQueueManager.showCritical(active, buildAlertIntent(active))
            } else {
                false
            }

            // Once an attempt succeeds, alertScheduled stays true, and no later alert is scheduled
            // for the rest of the process's life.
            if (!shown && !enqueued) {
                if (attempt < 20) {
                    mainHandler.postDelayed({ tryShow(attempt + 1) }, 250L)
                } else {
                    alertScheduled.set(false)
                }
            }
        }
        tryShow(0)
    }

    /**
     * The intent targets the application context, which is why NEW_TASK is set. SINGLE_TOP
     * together with CLEAR_TOP reuses a running UiActivity instead of stacking a new one. If any
     * extra fails to decrypt, the process exits.
     */
    private fun buildAlertIntent(activity: Activity): Intent {
        return Intent(activity.applicationContext, UiActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra(
                decryptString(byteArrayOf(45,195.toByte(),145.toByte(),152.toByte(),254.toByte(),104,202.toByte(),135.toByte(),59,47,60,139.toByte(),15,72,71,209.toByte(),30,121,141.toByte(),93,16,215.toByte(),16,52,123,178.toByte(),89,143.toByte(),164.toByte(),104,216.toByte(),236.toByte(),146.toByte(),130.toByte(),47,58,68,230.toByte())),
                decryptString(byteArrayOf(11,163.toByte(),241.toByte(),50,115,240.toByte(),161.toByte(),91,21,12,125,238.toByte(),143.toByte(),22,123,51,146.toByte(),23,214.toByte(),86,24,169.toByte(),12,198.toByte(),229.toByte(),171.toByte(),194.toByte(),118,244.toByte(),126,190.toByte(),25,242.toByte(),48,71,24,100,149.toByte(),158.toByte(),19,217.toByte(),162.toByte(),136.toByte(),84,92,93,136.toByte(),157.toByte(),205.toByte()))
            )
            putExtra(
                decryptString(byteArrayOf(216.toByte(),133.toByte(),1,7,95,135.toByte(),106,203.toByte(),185.toByte(),38,2,189.toByte(),74,158.toByte(),63,165.toByte(),59,82,55,28,68,31,182.toByte(),245.toByte(),70,128.toByte(),159.toByte(),65,10,48,25,0,46,72,201.toByte(),102,115,113,15,143.toByte())),
                decryptString(byteArrayOf(220.toByte(),219.toByte(),31,104,88,20,23,246.toByte(),159.toByte(),108,244.toByte(),237.toByte(),35,185.toByte(),105,23,4,188.toByte(),180.toByte(),248.toByte(),245.toByte(),71,82,228.toByte(),167.toByte(),132.toByte(),220.toByte(),81,94,121,126,213.toByte(),165.toByte(),173.toByte(),102,97,51,80,171.toByte(),11,54,13,107,11,1,109,143.toByte(),4))
            )
            putExtra(
                decryptString(byteArrayOf(165.toByte(),18,133.toByte(),108,185.toByte(),117,218.toByte(),105,147.toByte(),209.toByte(),71,161.toByte(),42,92,121,68,193.toByte(),95,110,39,75,9,231.toByte(),46,1,132.toByte(),36,7,255.toByte(),138.toByte(),67,64,203.toByte(),251.toByte(),47,59,169.toByte(),251.toByte(),44,182.toByte())),
                decryptString(byteArrayOf(129.toByte(),216.toByte(),36,225.toByte(),145.toByte(),129.toByte(),180.toByte(),7,29,213.toByte(),49,17,233.toByte(),101,8,81,170.toByte(),29,69,239.toByte(),165.toByte(),13,5,6,107,115,136.toByte(),208.toByte(),123,1,72,31,96,206.toByte(),252.toByte()))
            )
            putExtra(
                decryptString(byteArrayOf(226.toByte(),143.toByte(),73,74,30,179.toByte(),149.toByte(),149.toByte(),201.toByte(),202.toByte(),183.toByte(),153.toByte(),20,130.toByte(),179.toByte(),210.toByte(),235.toByte(),92,93,238.toByte(),3,106,21,9,167.toByte(),45,208.toByte(),141.toByte(),2,169.toByte(),250.toByte(),153.toByte(),15,96,22,76,100,6,19,76)),
                decryptString(byteArrayOf(233.toByte(),252.toByte(),13,27,65,43,204.toByte(),160.toByte(),92,146.toByte(),206.toByte(),108,152.toByte(),251.toByte(),223.toByte(),161.toByte(),25,58,108,22,189.toByte(),246.toByte(),189.toByte(),132.toByte(),4,31,224.toByte(),57,177.toByte(),181.toByte(),204.toByte(),198.toByte(),36,191.toByte(),74,159.toByte(),13,210.toByte(),65,244.toByte(),211.toByte(),95,30,78,17,77,20,69,116,38,250.toByte(),57,110,252.toByte(),123,220.toByte(),110,27,48,90,13,236.toByte(),163.toByte(),159.toByte(),38,231.toByte(),253.toByte(),27,147.toByte(),85,182.toByte(),245.toByte(),34,148.toByte(),72,200.toByte(),1,94,161.toByte(),183.toByte(),27,232.toByte(),57,2))
            )
            putExtra(
                decryptString(byteArrayOf(111,67,109,58,83,20,237.toByte(),126,232.toByte(),126,118,238.toByte(),141.toByte(),254.toByte(),42,122,44,224.toByte(),73,28,215.toByte(),150.toByte(),211.toByte(),132.toByte(),84,80,142.toByte(),50,219.toByte(),58,219.toByte(),84,170.toByte(),43,54,4,236.toByte(),116,211.toByte(),15)),
                decryptString(byteArrayOf(129.toByte(),216.toByte(),36,225.toByte(),145.toByte(),129.toByte(),180.toByte(),7,29,213.toByte(),49,17,233.toByte(),101,8,81,170.toByte(),29,69,239.toByte(),165.toByte(),13,5,6,107,115,136.toByte(),208.toByte(),123,1,72,31,96,206.toByte(),252.toByte()))
            )
            putExtra(
                decryptString(byteArrayOf(19,78,143.toByte(),118,123,36,247.toByte(),206.toByte(),63,181.toByte(),17,121,76,202.toByte(),135.toByte(),2,6,175.toByte(),191.toByte(),5,201.toByte(),149.toByte(),220.toByte(),37,20,239.toByte(),241.toByte(),128.toByte(),157.toByte(),134.toByte(),244.toByte(),87,216.toByte(),116,49,164.toByte())),
                decryptString(byteArrayOf(27,245.toByte(),239.toByte(),113,126,170.toByte(),124,76,122,163.toByte(),83,12,151.toByte(),147.toByte(),190.toByte(),26,245.toByte(),177.toByte(),104,47,94,219.toByte(),121,158.toByte(),117,249.toByte(),78,25,122,237.toByte(),158.toByte()))
            )
            putExtra(
                decryptString(byteArrayOf(154.toByte(),161.toByte(),91,19,69,48,157.toByte(),221.toByte(),144.toByte(),188.toByte(),130.toByte(),221.toByte(),81,76,84,181.toByte(),220.toByte(),97,25,170.toByte(),203.toByte(),218.toByte(),33,195.toByte(),145.toByte(),253.toByte(),83,191.toByte(),64,190.toByte(),177.toByte(),22,130.toByte(),109,101)),
                decryptString(byteArrayOf(22,149.toByte(),118,249.toByte(),240.toByte(),245.toByte(),112,85,172.toByte(),13,117,62,48,228.toByte(),33,97,177.toByte(),83,3,194.toByte(),11,118,156.toByte(),21,99,49,113,146.toByte(),11,201.toByte(),5,17,65,203.toByte(),198.toByte()))
            )
            putExtra(
                decryptString(byteArrayOf(76,96,248.toByte(),203.toByte(),131.toByte(),253.toByte(),170.toByte(),107,169.toByte(),113,183.toByte(),174.toByte(),235.toByte(),199.toByte(),253.toByte(),1,175.toByte(),60,23,55,80,134.toByte(),25,51,12,182.toByte(),41,27,254.toByte(),128.toByte(),57,128.toByte(),82,111,105,50,235.toByte(),50,177.toByte(),209.toByte())),
                decryptString(byteArrayOf(171.toByte(),46,25,132.toByte(),229.toByte(),18,109,203.toByte(),46,12,40,138.toByte(),47,113,219.toByte(),37,160.toByte(),28,174.toByte(),89,205.toByte(),228.toByte(),21,17,13,226.toByte(),9,241.toByte(),48,51))
            )
            putExtra(
                decryptString(byteArrayOf(153.toByte(),42,193.toByte(),121,71,190.toByte(),132.toByte(),122,144.toByte(),111,187.toByte(),227.toByte(),181.toByte(),110,163.toByte(),199.toByte(),246.toByte(),97,190.toByte(),117,175.toByte(),50,109,187.toByte(),194.toByte(),219.toByte(),179.toByte(),97,88,143.toByte(),32,78,104,201.toByte(),98)),
                decryptString(byteArrayOf(162.toByte(),143.toByte(),46,99,26,236.toByte(),110,136.toByte(),128.toByte(),147.toByte(),99,82,107,18,175.toByte(),78,8,7,56,203.toByte(),151.toByte(),71,52,30,178.toByte(),23,75,60,111,144.toByte()))
            )
            putExtra(
                decryptString(byteArrayOf(195.toByte(),155.toByte(),146.toByte(),245.toByte(),223.toByte(),191.toByte(),61,41,0,176.toByte(),154.toByte(),67,13,57,219.toByte(),140.toByte(),60,152.toByte(),120,244.toByte(),207.toByte(),10,53,115,80,36,7,135.toByte(),95,36,234.toByte(),79,60,36,193.toByte())),
                decryptString(byteArrayOf(171.toByte(),46,25,132.toByte(),229.toByte(),18,109,203.toByte(),46,12,40,138.toByte(),47,113,219.toByte(),37,160.toByte(),28,174.toByte(),89,205.toByte(),228.toByte(),21,17,13,226.toByte(),9,241.toByte(),48,51))
            )
            // The last four extras carry fixed values: three booleans set to false and one empty
            // string.
            putExtra(decryptString(byteArrayOf(216.toByte(),200.toByte(),236.toByte(),195.toByte(),59,13,46,21,251.toByte(),244.toByte(),164.toByte(),14,140.toByte(),147.toByte(),117,157.toByte(),83,208.toByte(),47,177.toByte(),174.toByte(),234.toByte(),88,245.toByte(),207.toByte(),36,242.toByte(),235.toByte(),239.toByte(),253.toByte(),130.toByte(),240.toByte(),194.toByte(),61,90,250.toByte(),82,173.toByte(),11)), false)
            putExtra(decryptString(byteArrayOf(242.toByte(),189.toByte(),241.toByte(),77,209.toByte(),107,56,207.toByte(),142.toByte(),125,41,154.toByte(),5,21,4,202.toByte(),143.toByte(),8,252.toByte(),194.toByte(),29,202.toByte(),60,119,69,194.toByte(),87,55,11,255.toByte(),0,26,226.toByte(),58,72,142.toByte())), false)
            putExtra(decryptString(byteArrayOf(80,12,42,250.toByte(),209.toByte(),101,169.toByte(),62,32,13,172.toByte(),3,118,254.toByte(),145.toByte(),120,99,1,66,171.toByte(),128.toByte(),114,69,246.toByte(),122,223.toByte(),142.toByte(),234.toByte(),67,234.toByte(),82,96,235.toByte(),165.toByte(),126,218.toByte(),130.toByte())), false)
            putExtra(decryptString(byteArrayOf(241.toByte(),9,127,118,48,9,212.toByte(),165.toByte(),123,118,228.toByte(),183.toByte(),204.toByte(),245.toByte(),22,0,76,0,15,29,172.toByte(),242.toByte(),158.toByte(),99,173.toByte(),48,143.toByte(),232.toByte(),50,82,18,244.toByte(),216.toByte(),195.toByte(),26,223.toByte(),146.toByte(),10,154.toByte(),163.toByte(),233.toByte())), "")
        }
    }

    /**
     * The loop stops after the first failed check because no further check is scheduled. While
     * checks pass, the elapsed time since startMonitoring picks the next interval.
     */
    private fun periodicCheck() {
        verifyNow()
        if (!compromised) {
            val elapsed = SystemClock.elapsedRealtime() - monitorStartTime
            val interval = if (elapsed < RAPID_WINDOW_MS) RAPID_INTERVAL_MS else SLOW_INTERVAL_MS
            scheduleCheck(interval)
        }
    }

    // Decrypts an AES-GCM blob (12-byte IV followed by ciphertext); terminates the process on failure.
    private fun decryptString(data: ByteArray): String? {
        return try {
            // Input shorter than 12 bytes throws here, which lands in the catch block and ends the
            // process.
            val iv = data.copyOfRange(0, 12)
            // With a 128-bit tag, the last 16 bytes are the GCM tag, which doFinal verifies. A
            // wrong key or altered bytes throw AEADBadTagException.
            val cipherText = data.copyOfRange(12, data.size)
            // Placeholder key halves, combined by XOR into the 32-byte AES key.
            val keyPart = ByteArray(32)
            val keyMask = ByteArray(32)
            // The key is rebuilt on every call and never cached.
            val key = ByteArray(32) { i -> (keyPart[i].toInt() xor keyMask[i].toInt()).toByte() }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv)
            )
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: Throwable) {
            // The null after this line is reached only if exitProcess returns, which is why the
            // function's return type allows null.
            ProcessUtils.exitProcess(1)
            null
        }
    }

}
