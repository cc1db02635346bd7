/*
 * Bundles a required API key with nullable options that default to false, empty strings or new
 * empty maps.
 */
package ai.norvaza.devicesecurity

class SenseConfig(
    val apiKey: String,
    val senseInfo: Boolean? = false,
    val allowGeoLocation: Boolean? = false,
    val tag: String? = "",
    val sessionId: String? = "",
    val metaInfo: Map<String, Any>?=mutableMapOf(),
    val optional: Map<String, Any>?=mutableMapOf()

)
