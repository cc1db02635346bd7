/*
 * Passes a bootloader-unlock status on to Sense.raspListener, and is skipped when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val BootLoaderUnlockedCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onBootLoaderUnlockedDetected(status)
}
