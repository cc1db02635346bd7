/*
 * Holds the API key and optional session settings; every other field is nullable and has a
 * default.
 */
package ai.norvaza.devicesecurity

class SenseConfig (
    val apiKey:String,
    val senseInfo:Boolean?=false,
    val allowGeoLocation: Boolean?=false,
    val tag:String?="",
    val sessionId:String?="",
    val metaInfo:Map<String,Any>?=mutableMapOf<String,Any>(),
    val optional: MutableMap<String,Any>? =mutableMapOf()
)
