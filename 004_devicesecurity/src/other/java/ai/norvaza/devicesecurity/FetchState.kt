/*
 * Models a fetch's stages: idle, loading, a cached-model success, a string error response or a
 * thrown error.
 */
package ai.norvaza.devicesecurity

sealed class FetchState {
    object Idle : FetchState()
    object Loading : FetchState()
    data class Success(val data: FetchApiCacheModel) : FetchState()
    data class ErrorResponse(val data: String) : FetchState()
    data class Error(val throwable: Throwable?) : FetchState()
}
