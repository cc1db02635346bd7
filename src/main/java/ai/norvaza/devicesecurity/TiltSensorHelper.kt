/*
 * Keeps accelerometer readings in memory while listening. startListening registers this object for
 * events at UI rate, each event appends an x/y/z map to the timeline, and stopListening ends
 * delivery; without an accelerometer nothing is registered and the timeline stays empty.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class TiltSensorHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    
    private val _tiltTimeline = mutableListOf<Map<String, Float>>()
    /**
     * Returns the backing list itself, so it shows readings added later.
     */
    val tiltTimeline: List<Map<String, Float>> get() = _tiltTimeline

    fun startListening() {
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            // Keys map to acceleration in m/s² along the device axes, gravity included.
            _tiltTimeline.add(mapOf(
                "x" to it.values[0],
                "y" to it.values[1],
                "z" to it.values[2]
            ))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
