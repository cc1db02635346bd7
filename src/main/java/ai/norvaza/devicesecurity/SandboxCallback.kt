/*
 * Forwards the sandbox result to raspListener; skipped when no listener.
 */
package ai.norvaza.devicesecurity

object SandboxCallback : (Boolean) -> Unit {
    override fun invoke(isSandboxed: Boolean) {
        Sense.raspListener?.onSandboxEnvironmentDetected(isSandboxed)
    }
}
