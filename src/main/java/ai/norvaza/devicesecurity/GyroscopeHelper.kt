/*
 * Collects gyroscope readings as x/y/z maps into an in-memory list while listening is active,
 * between startListening and stopListening. On a device without a gyroscope, startListening
 * registers nothing and the list stays empty.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class GyroscopeHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyroscope: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    /**
     * Grows by one entry per sensor event and is never cleared here, so it keeps growing while
     * listening.
     */
    val gyroTimeline = mutableListOf<Map<String, Float>>()

    fun startListening() {
        gyroscope?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopListening() {
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            gyroTimeline.add(
                mapOf(
                    "x" to it.values[0],
                    "y" to it.values[1],
                    "z" to it.values[2]
                )
            )
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
