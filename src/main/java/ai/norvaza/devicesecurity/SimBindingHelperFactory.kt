/*
 * Each invoke builds a new SimBindingHelper from the held Activity.
 */
package ai.norvaza.devicesecurity

import android.app.Activity

internal class SimBindingHelperFactory(private val context: Activity) :
    Function0<SimBindingHelper> {
    override fun invoke(): SimBindingHelper = SimBindingHelper(context)
}
