/*
 * Outcome of one dispatch, which is confirmed with latency, failed at a named stage with a reason,
 * or unknown.
 */
package net.calranix.gamepad.data

sealed class ActionResult {
    data class Confirmed(val latencyMs: Long) : ActionResult()
    data class Failed(val stage: String, val reason: String) : ActionResult()
    data object Unknown : ActionResult()
}
