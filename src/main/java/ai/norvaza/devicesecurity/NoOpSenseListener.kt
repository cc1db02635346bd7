/*
 * Sense listener whose success and failure callbacks ignore their messages.
 */
package ai.norvaza.devicesecurity

class NoOpSenseListener : Sense.SenseListener {
    override fun onSuccess(msg: String) {}
    override fun onFailure(msg: String) {}
}
