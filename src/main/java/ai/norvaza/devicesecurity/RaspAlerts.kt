package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.showUi
import ai.norvaza.devicesecurity.utils.showUiScreenSharingApps
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apps of the server's suspect list found installed on this device (the output of
 * [ai.norvaza.devicesecurity.utils.getInstalledSuspectApps]), set when the configuration arrives.
 */
var suspectAppsList: JSONArray = JSONArray()

/** The packages of [suspectAppsList] (as JSON: entries with a `packages` array) as the apps an alert lists. */
fun parseSuspectedApps(json: String): List<SharingApp> {
    // JSONArray(json) throws on malformed text, and getJSONObject/getJSONArray throw when an entry
    // is not an object or has no `packages` array, so bad input raises an exception rather than
    // returning an empty list.
    val array = JSONArray(json)
    // Packages of all entries are flattened in entry order, and a package listed under two entries
    // appears twice.
    return (0 until array.length()).flatMap { i ->
        val packages = array.getJSONObject(i).getJSONArray("packages")
        (0 until packages.length()).map { packages.getJSONObject(it) }
    }.map { app ->
        SharingApp(
            app.optString("package_name"),
            app.optString("application_type"),
            app.optString("real_application_name").ifEmpty { app.optString("fake_application_name") }
        )
    }
}

/** The skip and close settings of an alert's `button` array, with the defaults `showUi` has. */
private class AlertButtons(private val buttons: JSONArray) {
    /**
     * Non-object entries become null and never match, and only the first entry of a type is used,
     * so later duplicates are ignored.
     */
    private fun find(type: String): JSONObject? =
        (0 until buttons.length()).map { buttons.optJSONObject(it) }.firstOrNull { it?.optString("type") == type }

    private val skip = find("skip")
    private val close = find("close")
    /**
     * A button is shown only when an entry of its type exists; its other fields then fall back one
     * by one to the defaults below.
     */
    val showSkip = skip != null
    val showClose = close != null
    /**
     * An empty text also falls back to the default label, whereas the colour, radius, action and
     * padding fallbacks apply only when the key is absent.
     */
    val skipText = skip?.optString("text")?.ifEmpty { null } ?: "Skip"
    val closeText = close?.optString("text")?.ifEmpty { null } ?: "Close App"
    val skipBgColor = skip?.optString("color", "#E0E0E0") ?: "#E0E0E0"
    val skipTextColor = skip?.optString("text_color", "#1A1A1A") ?: "#1A1A1A"
    val skipRadius = skip?.optString("radius", "8") ?: "8"
    val skipAction = skip?.optString("action", "skip") ?: "skip"
    val skipPadding = skip?.optString("padding", "12") ?: "12"
    val closeBgColor = close?.optString("color", "#B00020") ?: "#B00020"
    val closeTextColor = close?.optString("text_color", "#FFFFFF") ?: "#FFFFFF"
    val closeRadius = close?.optString("radius", "8") ?: "8"
    val closeAction = close?.optString("action", "close") ?: "close"
    val closePadding = close?.optString("padding", "12") ?: "12"
}

/** Turns an alert's `button` array into the skip and close extras and queues the alert. */
fun handleButtonsAndShowUI(
    ctx: Context,
    identifier: String,
    containerIcon: String,
    items: JSONArray,
    headingLabel: String,
    headingColor: String,
    contentLabel: String,
    contentColor: String,
    showView: String,
    bgColor: String,
    borderRadius: String,
    padding: String,
    spacing: String,
    overlaySkip: Boolean
) {
    // The same array is both forwarded as items and read for the two buttons.
    val b = AlertButtons(items)
    showUi(
        ctx, identifier, containerIcon, items, headingLabel, headingColor, contentLabel, contentColor,
        showView, bgColor, borderRadius, padding, spacing, overlaySkip, b.showSkip, b.showClose,
        b.skipText, b.closeText, b.skipBgColor, b.skipTextColor, b.skipRadius, b.skipAction,
        b.skipPadding, b.closeBgColor, b.closeTextColor, b.closeRadius, b.closeAction, b.closePadding
    )
}

/** Queues the alert [config] describes. */
fun showRaspAlert(context: Context, config: RaspAlertConfig) = with(config) {
    handleButtonsAndShowUI(
        context, identifier, containerIcon, buttons, headingLabel, headingColor, contentLabel,
        contentColor, showView, bgColor, borderRadius, padding, spacing, overlaySkip
    )
}

/** Queues the alert [config] describes, listing [apps]. */
fun showRaspAlertScreenSharingApps(context: Context, apps: List<SharingApp>, config: RaspAlertConfig) = with(config) {
    // Same button parsing as handleButtonsAndShowUI, with the found apps passed on for the alert
    // to list.
    val b = AlertButtons(buttons)
    showUiScreenSharingApps(
        context, apps, identifier, containerIcon, buttons, headingLabel, headingColor, contentLabel,
        contentColor, showView, bgColor, borderRadius, padding, spacing, overlaySkip, b.showSkip,
        b.showClose, b.skipText, b.closeText, b.skipBgColor, b.skipTextColor, b.skipRadius,
        b.skipAction, b.skipPadding, b.closeBgColor, b.closeTextColor, b.closeRadius, b.closeAction,
        b.closePadding
    )
}
