package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.ApiQueueManager
import ai.norvaza.devicesecurity.utils.getAppIcon
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the alerts [UiQueueManager] queues, one at a time, as a card built in code from the extras
 * `showUi`/`showUiScreenSharingApps` put in the Intent: label, description, container style, logo,
 * listed apps and the skip and close buttons. The next alert replaces the card through [updateUi].
 */
class UiActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before show so that updateUi and closeCleanly from the queue reach this
        // instance, and onActivityReady lets checkAndStart launch again.
        UiQueueManager.currentActivity = this
        UiQueueManager.onActivityReady()
        // A screen recreated (e.g. on rotation) shows the queue's current alert, not its first Intent.
        show(UiQueueManager.currentIntent ?: intent)
    }

    fun updateUi(intent: Intent) {
        // This keeps getIntent on the alert now shown, which onCreate falls back to if
        // currentIntent is null.
        setIntent(intent)
        show(intent)
    }

    fun closeCleanly() {
        finish()
    }

    private fun show(intent: Intent) {
        val identifier = intent.getStringExtra("identifier") ?: ""
        val contentColor = intent.getStringExtra("contentColor")
        // Missing or non-numeric spacing or padding gives 0 px.
        val spacing = dp(intent.getStringExtra("spacing"))
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(intent.getStringExtra("bgColor"), Color.WHITE, intent.getStringExtra("borderRadius"))
            val padding = dp(intent.getStringExtra("padding"))
            setPadding(padding, padding, padding, padding)
            // Taps on the card itself never reach the overlay behind it.
            isClickable = true
        }
        fun add(view: View) = card.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            if (card.childCount > 0) topMargin = spacing
        })

        logo(intent.getStringExtra("containerIcon"))?.let {
            add(ImageView(this).apply { setImageBitmap(it); adjustViewBounds = true })
        }
        add(text(intent.getStringExtra("headingLabel"), intent.getStringExtra("headingColor"), 20f, Typeface.BOLD))
        add(text(intent.getStringExtra("contentLabel"), contentColor, 16f, Typeface.NORMAL))
        intent.getStringExtra("sharingAppList")?.let { json ->
            Gson().fromJson(json, Array<SharingApp>::class.java).forEach { add(appRow(it, contentColor)) }
        }
        if (intent.getBooleanExtra("showSkip", false)) add(button(intent, "skip", identifier))
        if (intent.getBooleanExtra("showClose", false)) add(button(intent, "close", identifier))

        val root = FrameLayout(this).apply {
            setBackgroundColor(SCRIM)
            // overlaySkip: a tap on the dimmed area around the card skips the alert.
            if (intent.getBooleanExtra("overlaySkip", false)) setOnClickListener { act("skip", identifier) }
        }
        // Any other showView value, or none, centres the card.
        val gravity = if (intent.getStringExtra("showView") == "bottom") Gravity.BOTTOM else Gravity.CENTER
        root.addView(card, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, gravity))
        setContentView(root)
        // This runs on every show, so a recreated screen reports the same alert as shown again.
        report(identifier, "shown")
    }

    private fun text(value: String?, color: String?, size: Float, style: Int) = TextView(this).apply {
        text = value ?: ""
        setTextColor(color(color, Color.BLACK))
        textSize = size
        setTypeface(typeface, style)
    }

    private fun appRow(app: SharingApp, textColor: String?) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        val size = dp("32")
        addView(ImageView(context).apply { setImageDrawable(getAppIcon(context, app.identifier)) }, LinearLayout.LayoutParams(size, size))
        // The gap is a third of the icon: at density 2 the 32 dp icon is 64 px and the gap is 21
        // px.
        addView(text(app.app_name, textColor, 16f, Typeface.NORMAL).apply { setPadding(size / 3, 0, 0, 0) })
    }

    /** The skip or close button ([kind]) from its `<kind>Text`, colours, radius, padding and action extras. */
    private fun button(intent: Intent, kind: String, identifier: String) = Button(this).apply {
        text = intent.getStringExtra("${kind}Text")
        isAllCaps = false
        setTextColor(color(intent.getStringExtra("${kind}TextColor"), Color.BLACK))
        background = rounded(intent.getStringExtra("${kind}BgColor"), Color.LTGRAY, intent.getStringExtra("${kind}Radius"))
        val padding = dp(intent.getStringExtra("${kind}Padding"))
        setPadding(padding, padding, padding, padding)
        // Without an action extra the button does what its kind names, and a skip button given
        // "close" closes the app.
        val action = intent.getStringExtra("${kind}Action") ?: kind
        setOnClickListener { act(action, identifier) }
    }

    /**
     * "close" closes the app: the queue is dropped and the host's task finished (the activities,
     * not the process). Any other action moves the queue on to the next alert.
     */
    private fun act(action: String, identifier: String) {
        report(identifier, action)
        if (action == "close") {
            UiQueueManager.clear()
            UiQueueManager.hostActivity?.finishAffinity()
            finishAffinity()
        } else {
            UiQueueManager.showNext(this)
        }
    }

    /** Tells the backend an alert was shown or a button pressed; without a report's request_id nothing is sent. */
    private fun report(identifier: String, action: String) {
        val requestId = Sense.requestIdVal ?: return
        // Any exception while building or enqueuing the call is swallowed, and both callbacks
        // ignore the outcome.
        runCatching {
            ApiQueueManager.apiService
                .sendBtnAlertCount(AlertActivityRequest(requestId, listOf(mapOf("identifier" to identifier, "action" to action))))
                .enqueue(object : Callback<AlertActivityResponse> {
                    override fun onResponse(call: Call<AlertActivityResponse>, response: Response<AlertActivityResponse>) {}
                    override fun onFailure(call: Call<AlertActivityResponse>, t: Throwable) {}
                })
        }
    }

    private fun rounded(color: String?, fallback: Int, radius: String?) = GradientDrawable().apply {
        setColor(color(color, fallback))
        cornerRadius = dp(radius).toFloat()
    }

    /** A colour as the configuration writes it ("#RRGGBB", "#AARRGGBB" or short "#RGB"), else [fallback]. */
    private fun color(value: String?, fallback: Int): Int = runCatching {
        val v = value!!.trim()
        // The short form is doubled digit by digit, so "#1a3" becomes "#11aa33". A null or
        // unparseable value throws inside runCatching and yields fallback.
        Color.parseColor(if (v.length == 4 && v[0] == '#') "#" + v.drop(1).map { "$it$it" }.joinToString("") else v)
    }.getOrDefault(fallback)

    /**
     * This truncates, so "10" at density 2.75 gives 27 px, not 28.
     */
    private fun dp(value: String?): Int =
        ((value?.trim()?.toFloatOrNull() ?: 0f) * resources.displayMetrics.density).toInt()

    /** The logo when the string carries the image itself (Base64, also as a data: URI); nothing is downloaded. */
    private fun logo(code: String?): Bitmap? {
        if (code.isNullOrBlank()) return null
        return runCatching {
            // Without "base64," the whole string is decoded. Bad Base64 gives null, and bytes that
            // are not an image give null from decodeByteArray.
            val bytes = Base64.decode(code.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    private companion object {
        /** The dimmed backdrop around the card. */
        const val SCRIM = 0x80000000.toInt()
    }
}
