/*
 * Passes sandbox detection state to Sense.raspListener when one is registered.
 */
package ai.norvaza.devicesecurity

internal object SandboxEnvironmentDetectedHandler : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSandboxEnvironmentDetected(isOn)
    }
}
