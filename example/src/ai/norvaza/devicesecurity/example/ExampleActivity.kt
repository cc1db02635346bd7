package ai.norvaza.devicesecurity.example

import ai.norvaza.devicesecurity.Sense
import ai.norvaza.devicesecurity.SenseConfig
import ai.norvaza.devicesecurity.SenseRaspListener
import android.app.Activity
import android.os.Bundle
import java.lang.reflect.Proxy

/** Prints every SenseRaspListener call as `listener: method(value)`. */
private val printing = Proxy.newProxyInstance(
    SenseRaspListener::class.java.classLoader, arrayOf(SenseRaspListener::class.java)
) { _, method, args -> println("listener: ${method.name}(${args?.firstOrNull()})"); null } as SenseRaspListener

/**
 * The host app's part: an Activity that starts the SDK with an API key the backend stand-in knows,
 * hears each live detection as a [SenseRaspListener] and prints the result of the device report.
 */
class ExampleActivity : Activity(), SenseRaspListener by printing {
    /**
     * This calls Sense.start on every onCreate, so a recreated activity starts the SDK again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity passes itself and is a SenseRaspListener through the printing proxy, while
        // the report listener hears only the report's outcome text.
        Sense.start(this, SenseConfig(apiKey = "sense-test-key"), object : Sense.SenseListener {
            override fun onSuccess(msg: String) = println("report: onSuccess($msg)")
            override fun onFailure(msg: String) = println("report: onFailure($msg)")
        })
    }
}
