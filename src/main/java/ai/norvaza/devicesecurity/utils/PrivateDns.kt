package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.provider.Settings

/**
 * Reads the Private DNS setting: "off", "opportunistic" (automatic, the platform's default when
 * nothing is set) or "hostname" (a resolver the user named, [PrivateDnsResult.isCustom]).
 */
fun getPrivateDnsResult(context: Context): PrivateDnsResult {
    val resolver = context.contentResolver
    // A missing setting is read as "opportunistic", so isEnabled is true on a device where it was
    // never set.
    val mode = Settings.Global.getString(resolver, "private_dns_mode") ?: "opportunistic"
    val isCustom = mode == "hostname"
    return PrivateDnsResult(
        isEnabled = mode != "off",
        isCustom = isCustom,
        hostname = if (isCustom) Settings.Global.getString(resolver, "private_dns_specifier") else null,
        mode = mode
    )
}
