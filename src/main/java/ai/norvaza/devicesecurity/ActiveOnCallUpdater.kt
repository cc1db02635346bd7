package ai.norvaza.devicesecurity

internal object ActiveOnCallUpdater : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        // The current state is stored before comparison, so it updates even when no event fires.
        Sense.isActiveOnCall = active
        // Notifies the listener only when the state differs from the last reported one
        Sense.Companion.emitIfChanged(
            LastIsActiveOnCallRef(Sense.Companion),
            Sense.isActiveOnCall,
            ActiveOnCallDetectedCallback
        )

    }
}
