package ai.norvaza.devicesecurity

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import java.security.MessageDigest

/**
 * SIM binding implementation.
 * - Persists SHA-256 hash of SIM identifiers (never plaintext)
 * - saveSimBinding() stores the current SIM hashes as the baseline
 * - hasSimChanged() compares the current SIM hashes against the baseline
 * - Requires READ_PHONE_STATE permission
 */
class SimBindingHelper(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class SimIdentifier(
        val subscriptionId: Int,
        val simSlotIndex: Int,
        val carrierId: Int,
        val isEmbedded: Boolean,
        val carrierName: String,
        val hash: String,
    )

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * List all active SIM subscriptions on this device.
     */
    fun getSimIdentifiers(): List<SimIdentifier> {
        // Without permission, no manager or a null list, the result is empty; callers cannot tell
        // these cases from a device with no SIM.
        if (!hasPermission()) return emptyList()

        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as? SubscriptionManager ?: return emptyList()

        @Suppress("DEPRECATION")
        val subscriptions = subscriptionManager.activeSubscriptionInfoList ?: return emptyList()

        return subscriptions
            .filter { it.subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
            .map { sub ->
                val iccId = sub.iccId ?: "unknown"
                val carrierName = sub.carrierName?.toString() ?: "Unknown"

                // Hash only — never store plaintext SIM identifiers
                val hash = sha256("${iccId}-${sub.simSlotIndex}-${sub.carrierId}-${sub.isEmbedded}-${carrierName}")

                SimIdentifier(
                    subscriptionId = sub.subscriptionId,
                    simSlotIndex = sub.simSlotIndex,
                    carrierId = sub.carrierId,
                    isEmbedded = sub.isEmbedded,
                    carrierName = carrierName,
                    hash = hash,
                )
            }
    }

    /**
     * Persist current SIM hashes.
     */
    fun saveSimBinding() {
        val hashes = getSimIdentifiers().map { it.hash }
        // Hex SHA-256 strings never contain commas, so joining with commas splits back losslessly.
        prefs.edit().putString(KEY_SIM_HASHES, hashes.joinToString(",")).apply()
    }

    /**
     * Returns true if current SIM hashes differ from the stored ones.
     * Returns false if no baseline exists yet (avoid false positive on first run).
     */
    fun hasSimChanged(): Boolean {
        // A baseline saved while permission was missing is an empty string, not null, so it still
        // counts as existing and any readable SIM later reports a change.
        val stored = prefs.getString(KEY_SIM_HASHES, null) ?: return false // no baseline yet
        val storedHashes = stored.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val currentHashes = getSimIdentifiers().map { it.hash }
        // The comparison is order-sensitive: the same SIMs listed in a different order count as a
        // change, and a stored empty baseline matches only when no SIM can be read now.
        return storedHashes != currentHashes
    }

    /**
     * Returns true if current SIM hashes differ from stored or if no baseline was stored.
     */
    fun shouldUpdateSimBinding(): Boolean {
        // Unlike hasSimChanged, a missing baseline means an update is needed, so callers can save
        // on first run without flagging it as a change.
        val stored = prefs.getString(KEY_SIM_HASHES, null) ?: return true
        val storedHashes = stored.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val currentHashes = getSimIdentifiers().map { it.hash }
        return storedHashes != currentHashes
    }

    /**
     * Returns false if no SIM identifiers can be read (missing permission or telephony).
     */
    fun isSimBindingAvailable(): Boolean {
        return getSimIdentifiers().isNotEmpty()
    }

    companion object {
        private const val TAG = "SimBindingHelper"
        private const val PREFS_NAME = "sim_binding_prefs"
        private const val KEY_SIM_HASHES = "sim_hashes"
    }
}
