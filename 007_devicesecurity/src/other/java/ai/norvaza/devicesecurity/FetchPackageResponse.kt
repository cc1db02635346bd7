/*
 * Plain data holder for a package fetch reply; error defaults to null.
 */
package ai.norvaza.devicesecurity

data class FetchPackageResponse(
    val code: String,
    val success: Boolean,
    val message: String,
    val data: Any,
    val error: String? = null
)
