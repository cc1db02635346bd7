/*
 * Groups optional per-host pin sets with an enabled flag; defaults are null and false.
 */
package ai.norvaza.devicesecurity.core

public data class SensePinningConfig(
  val pinSets: List<SensePinSet>? =
    null,
  val enabled: Boolean = false,
)
