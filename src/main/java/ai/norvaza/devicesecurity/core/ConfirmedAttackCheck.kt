/*
 * Answers whether ScreenShield's status for the activity's application context flags a confirmed
 * attack.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.utils.ScreenShield
import android.app.Activity

internal class ConfirmedAttackCheck(private val activity: Activity) {
    /**
     * Operator invoke lets callers write check() from a coroutine.
     */
    suspend operator fun invoke(): Boolean {
        return ScreenShield.getStatus(activity.applicationContext).isConfirmedAttack
    }
}
