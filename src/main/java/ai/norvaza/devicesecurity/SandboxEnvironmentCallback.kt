/*
 * Passes a sandbox-environment status on to Sense.raspListener, and is skipped when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val SandboxEnvironmentCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onSandboxEnvironmentDetected(status)
}
