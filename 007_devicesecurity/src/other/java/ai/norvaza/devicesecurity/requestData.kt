/*
 * Holds one string payload as an immutable value with generated equality.
 */
package ai.norvaza.devicesecurity

data class requestData(
    val data:String
)
