/*
 * Represents a fault section as one of two cases: reported register data with its decoded fault
 * status, or an omission.
 */
package com.intellij.clion.embedded.mcp.model

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface FaultSection {
  @ApiStatus.Internal
  data class Reported(
    val memoryRange: String,
    val registers: List<RawRegisterValue>,
    val fault: CortexMFaultStatus,
    val architectureNote: String? = null,
  ) : FaultSection

  /**
   * Carries the registers that could not be read, along with the reason they are missing.
   */
  @ApiStatus.Internal
  data class Omitted(
    val unavailableRegisters: List<UnavailableRegister>,
    val reason: String,
  ) : FaultSection
}
