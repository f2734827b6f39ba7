/*
 * Lists the phases that an action's display state can take.
 */
package net.calranix.gamepad.data

enum class ActionStatus {
    Idle,
    Dispatching,
    Confirmed,
    Failed,
    NoExtension
}
