package ai.norvaza.devicesecurity

/**
 * Reads and writes shared Sense state, so all instances see the same value whatever the owner.
 */
private class AirplaneModeDebugProperty(val owner: Any) {

    /** Gets the last recorded airplane mode state for debugging purposes. */
    val lastAirplaneModeState: Boolean?
        get() = Sense.lastAirplaneDebug

    /** Updates the last recorded airplane mode state for debugging purposes. */
    fun setLastAirplaneModeState(value: Boolean?) {
        Sense.lastAirplaneDebug = value
    }
}
