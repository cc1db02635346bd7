package ai.norvaza.devicesecurity

/**
 * Passes the root result straight on; no-op while raspListener is null.
 */
private object RootDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        Sense.raspListener?.onRootDetected(p1)
    }
}
