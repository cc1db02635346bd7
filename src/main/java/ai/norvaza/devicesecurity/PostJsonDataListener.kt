/*
 * Wraps a caller's listener and handles one API response. On success it decrypts the message,
 * passes the response's "data" object to the caller, and keeps sense_id and request_id in Sense
 * companion fields. It then reads risk flags from "data", compares them with the locally
 * configured vpn, proxy and root signal maps, asks handleButtonsAndShowUI for the needed alerts
 * and notifies a RASP listener. On failure it turns a JSON, encrypted or plain-text error into one
 * message for the caller. The caller's onSuccess runs before any alert or listener work, so later
 * exceptions here cannot take back the data it already received.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.btoa
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both sdk and sense are nullable Sense references with separate jobs: sdk supplies the activity
 * that hosts alerts and storage, while sense is only used to run multipleCheck once the alerts
 * finish.
 */
class PostJsonDataListener(
    private val listener: Sense.SenseListener,
    private val sdk: Sense?,
    private val vpnSignal: Map<String, Any>?,
    private val proxySignal: Map<String, Any>?,
    private val rootSignal: Map<String, Any>?,
    private val apiKey: String,
    private val alertActivity: Boolean,
    private val sense: Sense?
) : Sense.SenseListener {

    override fun onSuccess(msg: String) {
        SenseLog.v("SenseLog - API Success")

        // Both parsers below read this decrypted text, never the raw msg.
        val decryptedMessage = Sense.decrypt(msg)

        //Pass data to the user
        val jsonData = JsonParser().parse(decryptedMessage)
        val objData = jsonData.asJsonObject
        // The "data" element is handed to the caller as serialized JSON text, not as a parsed
        // object.
        val data = objData.get("data").toString()
        listener.onSuccess(data)


        val jsonRes = JSONObject(decryptedMessage)
        // "data" is serialized and parsed again with org.json; if it is not a JSON object, the
        // constructor throws and the rest of this method does not run.
        val jsonResObj = JSONObject(jsonRes.get("data").toString())

        SenseLog.v("SenseLog - API Success Response")


        // getString throws when the key is missing, so a response without sense_id or request_id
        // stops here, after the caller was already notified.
        val resSenseId = jsonResObj.getString("sense_id")
        Sense.senseIdVal = resSenseId

        val observerRequestId = jsonResObj.getString("request_id")
        Sense.requestIdVal = observerRequestId

        // The identifier is saved only when an SDK instance and its activity exist, keyed by the
        // base64 form of the API key.
        sdk?.let {
            if (it.activity != null) {
                val encodedApiKey = btoa(apiKey)
                Sense.saveTutSenseIdentifier(it.activity!!, encodedApiKey, resSenseId)
            }
        }


        // A null signal map gives a null JSONObject, which later makes that signal's enabled flag
        // false and its buttons empty.
        val vpnJson = vpnSignal?.let { JSONObject(it) }
        val proxyJson = proxySignal?.let { JSONObject(it) }
        val rootJson = rootSignal?.let { JSONObject(it) }

        // Extract data based on the network response
        val signalRisk = JSONObject(jsonResObj.optString("signal_risk", "{}"))
        // Because optString falls back to "{}", a response with no signal_risk parses to an empty
        // object and all three flags read false.
        val vpnFound = signalRisk.optBoolean("vpn", false)
        val proxyFound = signalRisk.optBoolean("proxy", false)
        val rootFound = signalRisk.optBoolean("rooted_device", false)

        // Check for button availability in the local storage
        val vpnEnabled = vpnJson?.optBoolean("enabled") ?: false
        // A missing "enabled" key also reads as false, so an alert needs both the server flag and
        // a local opt-in.
        val proxyEnabled = proxyJson?.optBoolean("enabled") ?: false
        val rootEnabled = rootJson?.optBoolean("enabled") ?: false

        // Any "buttons" value that is not a JSONArray, or a missing map, becomes an empty array
        // rather than null.
        val vpnButtons = vpnJson?.opt("buttons") as? JSONArray ?: JSONArray()
        val proxyButtons = proxyJson?.opt("buttons") as? JSONArray ?: JSONArray()
        val rootButtons = rootJson?.opt("buttons") as? JSONArray ?: JSONArray()


        // Stored in the companion so emitIfChanged below can compare it with the value last sent
        // to the listener.
        Sense.timezoneSpoof = signalRisk.optBoolean("timezone_mismatch")
        val timezoneData = Sense.timezoneConfig

        // The timezone alert needs both a detected mismatch and a timezone config set elsewhere on
        // Sense; unlike the other signals, its layout and identifier come from that config, not
        // from a signal map.
        if (Sense.timezoneSpoof && timezoneData != null) {
            // Without the SDK instance or its activity there is no screen for the alert.
            val hostActivity = sdk?.activity

            hostActivity?.let {
                val tzIdentifier = timezoneData.identifier
                val tzContainerIcon = timezoneData.containerIcon
                val tzButtons = timezoneData.buttons
                val tzHeadingLabel = timezoneData.headingLabel
                val tzHeadingColor = timezoneData.headingColor
                val tzContentLabel = timezoneData.contentLabel
                val tzContentColor = timezoneData.contentColor
                val tzShowView = timezoneData.showView
                val tzBgColor = timezoneData.bgColor
                val tzBorderRadius = timezoneData.borderRadius
                val tzPadding = timezoneData.padding
                val tzSpacing = timezoneData.spacing
                val tzOverlaySkip = timezoneData.overlaySkip

                // This request is made before the root, VPN and proxy alerts, so it is the first
                // one passed to handleButtonsAndShowUI for the response.
                handleButtonsAndShowUI(
                    it,
                    tzIdentifier,
                    tzContainerIcon,
                    tzButtons,
                    tzHeadingLabel,
                    tzHeadingColor,
                    tzContentLabel,
                    tzContentColor,
                    tzShowView,
                    tzBgColor,
                    tzBorderRadius,
                    tzPadding,
                    tzSpacing,
                    tzOverlaySkip
                )
            }
        }


        // When the host activity implements SenseRaspListener it becomes the registered listener;
        // otherwise the else branch sends the same notifications to whatever listener was
        // registered before, and the safe calls skip them if it is null.
        if (sdk?.activity is SenseRaspListener) {
        Sense.raspListener = sdk.activity as SenseRaspListener
            // The block writes the value it receives into lastTimeZoneNotified itself before
            // calling the listener.
            Sense.emitIfChanged(
                Sense.Companion::lastTimeZoneNotified,
                Sense.timezoneSpoof
            ) {
                Sense.lastTimeZoneNotified = it
                Sense.raspListener?.onTimezoneSpoofDetected(it)
            }

            // Root is only reported when found, so this path never sends a false root
            // notification.
            if (rootFound) {
                Sense.emitIfChanged(
                    Sense.Companion::lastRootedNotified,
                    rootFound
                ) {
                    Sense.lastRootedNotified = it
                    Sense.raspListener?.onRootDetected(it)
                }
            }

            // VPN and proxy state are reported on every response, true or false, without the
            // change check used for timezone and root.
            if(vpnFound) Sense.raspListener?.onVpnDetected(true)
            else Sense.raspListener?.onVpnDetected(false)


            if(!proxyFound) Sense.raspListener?.onProxyDetected(false)
            else Sense.raspListener?.onProxyDetected(true)

        } else {
            Sense.emitIfChanged(
                Sense.Companion::lastTimeZoneNotified,
                Sense.timezoneSpoof
            ) {
                Sense.lastTimeZoneNotified = it
                Sense.raspListener?.onTimezoneSpoofDetected(it)
            }

            if (rootFound) {
                Sense.emitIfChanged(
                    Sense.Companion::lastRootedNotified,
                    rootFound
                ) {
                    Sense.lastRootedNotified = it
                    Sense.raspListener?.onRootDetected(it)
                }
            }


            if(vpnFound) Sense.raspListener?.onVpnDetected(true)
            else Sense.raspListener?.onVpnDetected(false)

            if(!proxyFound) Sense.raspListener?.onProxyDetected(false)
            else Sense.raspListener?.onProxyDetected(true)
        }


         // The root alert also needs the local map's "rootFound" to be false; because &&
         // short-circuits, getBoolean runs only after the other checks pass, and it throws
         // JSONException if that key is missing or not a boolean.
         if (rootEnabled && rootFound && sdk?.activity !=null && rootJson!=null && !rootJson.getBoolean("rootFound")) {
            // Layout values default when the map lacks a key, e.g. no "padding" gives "15" and no
            // "showView" gives "bottom".
            val rootShowView = rootJson.optString("showView", "bottom") // Default to "bottom"
            val rootContainerIcon = rootJson.optString("containerIcon", "") // Default to empty string
            val rootBgColor = rootJson.optString("bgColor", "#FFFFFF") // Default to white
            val rootBorderRadius = rootJson.optString("borderRadius", "12") // Default to "12"
            val rootPadding = rootJson.optString("padding", "15") // Default to "15"
            val rootSpacing = rootJson.optString("spacing", "15") // Default to "15"
            val rootHeadingLabel = rootJson.optString("headingLabel", "") // Default to ""
            val rootHeadingColor = rootJson.optString("headingColor", "#000000") // Default to black
            val rootContentLabel = rootJson.optString("contentLabel", "") // Default to ""
            val rootContentColor = rootJson.optString("contentColor", "#000000") // Default to black
            val rootOverlaySkip = rootJson.optBoolean("overlaySkip", false) // Default to false


            // Root, VPN and proxy alerts use fixed identifiers, while the timezone alert takes its
            // identifier from its config.
            handleButtonsAndShowUI(
                sdk.activity!!,
                "rooted_detection",
                rootContainerIcon,
                rootButtons,
                rootHeadingLabel,
                rootHeadingColor,
                rootContentLabel,
                rootContentColor,
                rootShowView,
                rootBgColor,
                rootBorderRadius,
                rootPadding,
                rootSpacing,
                rootOverlaySkip
            )
        }

        // Unlike root, the VPN alert has no extra local flag check beyond enabled, detected and an
        // available activity.
        if (vpnEnabled && vpnFound && sdk?.activity!=null && vpnJson!=null) {
            val vpnShowView = vpnJson.optString("showView", "bottom") // Default to "bottom"
            val vpnContainerIcon = vpnJson.optString("containerIcon", "") // Default to empty string
            val vpnBgColor = vpnJson.optString("bgColor", "#FFFFFF") // Default to white
            val vpnBorderRadius = vpnJson.optString("borderRadius", "12") // Default to "12"
            val vpnPadding = vpnJson.optString("padding", "15") // Default to "15"
            val vpnSpacing = vpnJson.optString("spacing", "15") // Default to "15"
            val vpnHeadingLabel = vpnJson.optString("headingLabel", "") // Default to ""
            val vpnHeadingColor = vpnJson.optString("headingColor", "#000000") // Default to black
            val vpnContentLabel = vpnJson.optString("contentLabel", "") // Default to ""
            val vpnContentColor = vpnJson.optString("contentColor", "#000000") // Default to black
            val vpnOverlaySkip = vpnJson.optBoolean("overlaySkip", false) // Default to false


            handleButtonsAndShowUI(
                sdk.activity!!,
                "vpn_detection",
                vpnContainerIcon,
                vpnButtons,
                vpnHeadingLabel,
                vpnHeadingColor,
                vpnContentLabel,
                vpnContentColor,
                vpnShowView,
                vpnBgColor,
                vpnBorderRadius,
                vpnPadding,
                vpnSpacing,
                vpnOverlaySkip
            )
        }

        if (proxyEnabled && proxyFound && sdk?.activity!=null && proxyJson!=null) {
            val proxyShowView = proxyJson.optString("showView", "bottom") // Default to "bottom"
            val proxyContainerIcon = proxyJson.optString("containerIcon", "") // Default to empty string
            val proxyBgColor = proxyJson.optString("bgColor", "#FFFFFF") // Default to white
            val proxyBorderRadius = proxyJson.optString("borderRadius", "12") // Default to "12"
            val proxyPadding = proxyJson.optString("padding", "15") // Default to "15"
            val proxySpacing = proxyJson.optString("spacing", "15") // Default to "15"
            val proxyHeadingLabel = proxyJson.optString("headingLabel", "") // Default to ""
            val proxyHeadingColor = proxyJson.optString("headingColor", "#000000") // Default to black
            val proxyContentLabel = proxyJson.optString("contentLabel", "") // Default to ""
            val proxyContentColor = proxyJson.optString("contentColor", "#000000") // Default to black
            val proxyOverlaySkip = proxyJson.optBoolean("overlaySkip", false) // Default to false

            // Proxy is the last alert requested in a response, after timezone, root and VPN.
            handleButtonsAndShowUI(
                sdk.activity!!,
                "proxy_detection",
                proxyContainerIcon,
                proxyButtons,
                proxyHeadingLabel,
                proxyHeadingColor,
                proxyContentLabel,
                proxyContentColor,
                proxyShowView,
                proxyBgColor,
                proxyBorderRadius,
                proxyPadding,
                proxySpacing,
                proxyOverlaySkip
            )
        }

        // The callback is replaced on every success, so only the most recent response's settings
        // decide what happens when the queued alerts finish.
        UiQueueManager.onAllAlertsFinished = {
            if (alertActivity) {
                if (sense != null) {
                    // The list pairs the "timezone_mismatch" check name with the API key.
                    sense.multipleCheck(listOf("timezone_mismatch", apiKey))
                } else {
                    println("Sense instance is null!")
                }
            }
        }
    }

    /**
     * Three paths give the caller one message: a JSON body whose non-empty "data" decrypts to an
     * object uses its "message", e.g. {"data":"…"} decrypting to {"message":"Invalid key"} gives
     * "Invalid key". JSON with no or empty "data" gives "Network Error". Plain text passes through
     * unchanged unless it is empty.
     */
    override fun onFailure(msg: String) {
        try {
            SenseLog.v("SenseLog - API Failure raw msg: $msg")
            var errorMessage = msg
            if (Sense.isValidJson(errorMessage)) {
                // msg is valid JSON, handle it as a JSONObject
                val jsonObject = JSONObject(errorMessage)
                val data = jsonObject.optString("data", "")
                if (data.isNotEmpty()) {
                    // If the decrypted text is not a JSON object, the next line throws and the
                    // catch reports the exception message instead.
                    val decryptedResponse = Sense.decrypt(data)
                    SenseLog.v("SenseLog - Success Response: $decryptedResponse")

                    // Parse the decrypted response
                    val decryptedJsonObject = JSONObject(decryptedResponse)
                    // A decrypted object without "message" falls back to "Network Error".
                    errorMessage = decryptedJsonObject.optString("message", "Network Error")
                } else {
                    errorMessage = "Network Error"
                }
            } else {
                // msg is not a JSON object, handle it as plain text
                SenseLog.v("SenseLog - Message: $errorMessage")
                if (errorMessage.isEmpty()) {
                    errorMessage = "Network Error"
                }
            }

            SenseLog.v("SenseLog - Error Message: $errorMessage")

            listener.onFailure(errorMessage)

        } catch (e: Exception) {
            // Any exception from parsing or decrypting ends here, and the caller gets a message
            // built from e.message rather than no call at all.
            SenseLog.v("SenseLog - API Failure exception: ${e.message}")
            // Handle the exception gracefully
            listener.onFailure("Error occurred while processing the error response: ${e.message}")
        }
    }
}
