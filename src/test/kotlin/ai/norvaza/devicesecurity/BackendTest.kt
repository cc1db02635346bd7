package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.ApiQueueManager
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The SDK against the stand-in backend (stubs/backend, started by .ci/run). */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /** A plain Activity host: the start then sends no report, whose answer would reach SenseLog. */
    class Host : Activity()

    /**
     * Synchronized because the callbacks may arrive off the test thread while idleUntil reads the
     * lists.
     */
    private class Recorder : Sense.SenseListener {
        val successes = java.util.Collections.synchronizedList(mutableListOf<String>())
        val failures = java.util.Collections.synchronizedList(mutableListOf<String>())
        override fun onSuccess(msg: String) { successes += msg }
        override fun onFailure(msg: String) { failures += msg }
    }

    /**
     * The backend reads config.json from here and appends each request it receives to
     * events.jsonl.
     */
    private val run = File("stubs/backend/run")
    private lateinit var activity: Activity
    private lateinit var cm: ConnectivityManager
    private val recorder = Recorder()

    @Before
    fun setUp() {
        Sense.alertConfigs.clear()
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
        cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /** Sets what the system reports for the active network: a validated Wi-Fi link, or one without internet. */
    private fun setOnline(online: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start(): FetchApiCacheModel {
        Sense.start(activity, SenseConfig(apiKey = "sense-test-key"), recorder)
        // The fetch ends in Success or Error; on Error the failures the listener received go into
        // the message.
        idleUntil("packages-list") { FetchApiCache.getState() != FetchState.Loading }
        return (FetchApiCache.getState() as? FetchState.Success)?.data ?: error("fetch: ${recorder.failures}")
    }

    /** The encrypted device report, built as sendSenseDetails builds it. */
    private fun report(cache: FetchApiCacheModel) =
        senseReport(activity, Sense.instance!!.initData!!, cache, mapOf("isFound" to false, "list" to emptyList<String>()))

    /**
     * single() also asserts the report reached the server exactly once.
     */
    private fun recordedReport(requestId: String): JSONObject =
        File(run, "events.jsonl").readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
            .single { it.optString("endpoint") == "signals/sdk" && it.optString("request_id") == requestId }

    /** Waits for the stand-in's answer to a report and opens it. */
    private fun answer(successesBefore: Int): JSONObject {
        idleUntil("the report's answer") { recorder.successes.drop(successesBefore).any { it != "Network available" } }
        val encrypted = recorder.successes.drop(successesBefore).first { it != "Network available" }
        return JSONObject(Sense.decrypt(encrypted)).getJSONObject("data")
    }

    @Test
    fun startActsOnTheConfigurationTheServerServes() {
        setOnline(true)
        val served = File(run, "config.json")
        val original = served.readBytes()
        val label = "Rooted (${UUID.randomUUID()})"
        val changed = JSONObject(String(original))
        val alerts = changed.getJSONObject("packageConfig").getJSONArray("customAlerts")
        (0 until alerts.length()).map { alerts.getJSONObject(it) }
            .single { it.getString("identifier") == "rooted_detection" }
            .getJSONObject("label").put("name", label)
        changed.getJSONObject("packageConfig").put("isScreenShotEnabled", true)
        // Written to a temporary file, then moved atomically, so the server never reads a
        // half-written config.
        fun serve(bytes: ByteArray) {
            val tmp = File(run, "config.json.backend-test")
            tmp.writeBytes(bytes)
            Files.move(tmp.toPath(), served.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
        try {
            serve(changed.toString().toByteArray())
            start()
        } finally {
            // Restored even when start() fails, so later tests get the original config.
            serve(original)
        }
        assertEquals(label, Sense.alertConfigs.getValue("rooted_detection").headingLabel)
        // The served isScreenShotEnabled = true sets FLAG_SECURE on the host's window.
        assertTrue(activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun reportReachesTheServerWithTheDeviceDetailsAndAlertActivityJoinsIt() {
        setOnline(true)
        val cache = start()
        // Counted first, so answer() considers only successes that come after this send.
        val before = recorder.successes.size
        ApiQueueManager.sendOrQueue(activity, report(cache), recorder)
        val data = answer(before)
        val requestId = data.getString("request_id")
        assertTrue(data.getString("sense_id").isNotEmpty())
        assertFalse(data.getJSONObject("signal_risk").getBoolean("vpn"))

        val event = recordedReport(requestId)
        assertEquals("ai.norvaza.devicesecurity", event.getString("package"))
        assertEquals(data.getString("sense_id"), event.getString("sense_id"))
        val device = event.getJSONObject("payload").getJSONObject("device")
        assertEquals(Build.MODEL, device.getString("model"))
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdk_int"))
        // The workFlowId from the fetched config travels inside the report.
        assertEquals(cache.workFlowId, event.getJSONObject("payload").getJSONObject("config").getString("workFlowId"))

        // The typed call needs the Gson converter on SecureNetwork's Retrofit.
        val activityAnswer = ApiQueueManager.apiService
            .sendBtnAlertCount(AlertActivityRequest(requestId, listOf(mapOf("identifier" to "rooted_detection", "action" to "skip"))))
            .execute()
        assertTrue(activityAnswer.isSuccessful)
        assertEquals("recorded", activityAnswer.body()!!.message)
    }

    @Test
    fun reportMadeOfflineIsQueuedAndSentWhenTheNetworkReturns() {
        setOnline(false)
        val report = report(start())
        ApiQueueManager.sendOrQueue(activity, report, recorder)
        // Offline, the send fails at once and the report is stored instead.
        assertEquals(listOf("No Network"), recorder.failures)
        val queue = activity.getSharedPreferences("sdk_queue", Context.MODE_PRIVATE)
        // Stored as the exact encrypted string; since this is a set, queuing the same report twice
        // would keep a single entry.
        assertEquals(setOf(report), queue.getStringSet("queued_requests", null))

        // The network comes back: the system calls the callback the start registered.
        setOnline(true)
        val before = recorder.successes.size
        // Robolectric does not fire callbacks when capabilities change, so the test delivers
        // onAvailable itself.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertEquals("Network available", recorder.successes[before])
        val requestId = answer(before).getString("request_id")
        // First seen by the server now: nothing left the device while offline.
        assertFalse(recordedReport(requestId).getBoolean("replayed"))
        // The queue is emptied once the report has been sent.
        assertTrue(queue.getStringSet("queued_requests", emptySet())!!.isEmpty())
    }

    @Test
    fun reportQueuedByAnEarlierRunGoesOutWithTheKeyWhenTheStartFindsTheNetwork() {
        setOnline(false)
        val report = report(start())
        // Saved without any send attempt, as a report left over from an earlier process would be.
        ApiQueueManager.saveToQueue(activity, report)
        // As in a new process: nothing has given SecureNetwork a key or package yet.
        listOf("apiKey", "packageName").forEach {
            // A null receiver sets the static fields; renaming either field breaks this with
            // NoSuchFieldException.
            SecureNetwork::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        setOnline(true)
        val before = recorder.successes.size
        // The start finds the network and sends the queued report; the package in the recorded
        // event shows the key and package were set before that send.
        start()
        val requestId = answer(before).getString("request_id")
        assertEquals("ai.norvaza.devicesecurity", recordedReport(requestId).getString("package"))
        assertTrue(activity.getSharedPreferences("sdk_queue", Context.MODE_PRIVATE)
            .getStringSet("queued_requests", emptySet())!!.isEmpty())
    }

    @Test
    fun wrongApiKeyIsRefusedAndTheHostIsTold() {
        setOnline(true)
        Sense.start(activity, SenseConfig(apiKey = "wrong-key"), recorder)
        idleUntil("the failure") { recorder.failures.isNotEmpty() }
        // Exactly one failure: the refusal is reported once.
        assertEquals(listOf("Invalid API key"), recorder.failures)
        assertTrue(FetchApiCache.getState() is FetchState.Error)
        // A refused fetch applies no alert configs.
        assertTrue(Sense.alertConfigs.isEmpty())
    }
}
