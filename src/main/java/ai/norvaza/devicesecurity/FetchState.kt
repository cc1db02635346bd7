/*
 * Fetch lifecycle states: Success carries the model, and Error carries a throwable that may be
 * null.
 */
package ai.norvaza.devicesecurity

sealed class FetchState {
    object Idle : FetchState()
    object Loading : FetchState()
    data class Success(val data: FetchApiCacheModel) : FetchState()
    data class Error(val throwable: Throwable?) : FetchState()
}
