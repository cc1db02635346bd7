package ai.norvaza.devicesecurity.utils

object Constants {
    /**
     * iP address of the device
     */
    var ipAddress: String = ""

    /**
     * location of the device and the latitude and longitude of the device
     */
    var latitude: String = ""
    /**
     * Stored as text, like latitude; empty means not yet set.
     */
    var longitude: String = ""
    /**
     * address of the device
     */
    var address: String = ""

    /**
     * Nullable, unlike the other fields, so readers must handle null as well as empty.
     */
    var key:String?= ""

    var countryCode:String = ""
}
