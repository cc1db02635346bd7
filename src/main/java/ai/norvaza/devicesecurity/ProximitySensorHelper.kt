/*
 * Records each proximity reading while registered: startListening adds this listener, every sensor
 * event appends a value, and stopListening removes the listener.
 */
package ai.norvaza.devicesecurity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ProximitySensorHelper(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without a proximity sensor; then nothing registers and the timeline stays
     * empty.
     */
    private val proximitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private val timeline: MutableList<Float> = mutableListOf()

    fun startListening() {
        proximitySensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let { timeline.add(it.values[0]) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Returns the internal mutable list itself, which keeps growing while listening.
     */
    fun getProximityTimeline(): List<Float> = timeline
}
