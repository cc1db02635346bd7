package ai.norvaza.devicesecurity

// Stores the current call state and notifies the listener only when it changed.
internal val ActiveCallCallback: (Boolean) -> Unit = { status ->
    Sense.isActiveOnCall = status
    Sense.emitIfChanged(LastActiveOnCallProperty(Sense), Sense.isActiveOnCall, ActiveCallDetectedCallback)
}
