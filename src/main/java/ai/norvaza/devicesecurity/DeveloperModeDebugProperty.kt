package ai.norvaza.devicesecurity

/**
 * Reads and writes shared Sense state, so all instances see the same value whatever the owner.
 */
private class DeveloperModeDebugProperty(val owner: Any) {

    /** Gets the last recorded developer mode state for debugging purposes. */
    val lastDeveloperModeState: Boolean?
        get() = Sense.lastDevMode

    /** Updates the last recorded developer mode state for debugging purposes. */
    fun setLastDeveloperModeState(value: Boolean?) {
        Sense.lastDevMode = value
    }
}
