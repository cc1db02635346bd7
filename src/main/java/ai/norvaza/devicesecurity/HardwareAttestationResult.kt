/*
 * Holds an attestation token together with a request hash string as an immutable value.
 */
package ai.norvaza.devicesecurity

data class HardwareAttestationResult(
    val token: String,
    val requestHash: String
)
