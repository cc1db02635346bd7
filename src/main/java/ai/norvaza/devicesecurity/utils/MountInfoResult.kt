/*
 * Bundles a check's success flag, abnormal-mount flag, found terms and raw text; error defaults to
 * null.
 */
package ai.norvaza.devicesecurity.utils

data class MountInfoResult(
    val success: Boolean,
    val hasAbnormalMounts: Boolean,
    val foundTerms: List<String>,
    val rawContent: String?,
    val error: String? = null
)
