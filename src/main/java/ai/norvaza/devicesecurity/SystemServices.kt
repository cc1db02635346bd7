/*
 * Looks up a system service by name, and returns null if the name is unsupported.
 */
package ai.norvaza.devicesecurity

import android.content.Context

object SystemServices {
   fun getSystemService(context: Context, serviceName: String): Any? {
        return context.getSystemService(serviceName)
    }

}
