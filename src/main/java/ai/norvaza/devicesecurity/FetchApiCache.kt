/*
 * Tracks one process-wide fetch through Idle, Loading, Success or Error, and queues callbacks
 * registered while it is loading. Callbacks are queued only after setLoading has run. A later
 * setSuccess or setError then runs the matching queue and clears both queues, so each queued
 * callback fires at most once.
 */
package ai.norvaza.devicesecurity

object FetchApiCache {

    @Volatile
    private var state: FetchState = FetchState.Idle
    private val listeners = mutableListOf<(FetchApiCacheModel) -> Unit>()
    private val errorListeners = mutableListOf<(String) -> Unit>()


    fun setLoading() {
        state = FetchState.Loading
    }

    @Synchronized
    fun setSuccess(data: FetchApiCacheModel) {
        state = FetchState.Success(data)
        listeners.forEach { it(data) }
        // Both queues are cleared so a later setError cannot fire error callbacks for a fetch that
        // already succeeded.
        listeners.clear()
        errorListeners.clear()
    }

    @Synchronized
    fun setError(t: Throwable?) {
        state = FetchState.Error(t)
        // Callbacks always receive the fixed text "Network Error", never the throwable's message.
        errorListeners.forEach {
            it("Network Error")
        }
        errorListeners.clear()
        listeners.clear()
    }

    fun getState(): FetchState = state

    @Synchronized
    fun waitForSuccess(
        onReady: (FetchApiCacheModel) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        when (val current = state) {
            is FetchState.Success -> onReady(current.data)
            FetchState.Loading -> {
                listeners.add(onReady)
                // If onReady is queued without onError, the caller gets no notice when the fetch
                // fails.
                onError?.let { errorListeners.add(it) }
            }

            is FetchState.Error -> {
                onError?.invoke("Network Error")
            }

            FetchState.Idle -> {
                onError?.invoke("FetchApiCache is idle")
            }
        }
    }
}
