/*
 * Holds what a display shows about one action, and every field has a default, so ActionHudState()
 * is idle and empty.
 */
package net.calranix.gamepad.data

data class ActionHudState(
    val status: ActionStatus = ActionStatus.Idle,
    val intent: String? = null,
    val latencyMs: Long? = null,
    val errorMessage: String? = null
)
