/*
 * Passes the sandbox environment state on to the registered listener, if any.
 */
package ai.norvaza.devicesecurity

private object SandboxEnvironmentDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSandboxEnvironmentDetected(isOn)
    }
}
