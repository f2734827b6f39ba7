/*
 * Holds a chat reply's text and an emotion label, which defaults to idle.
 */
package net.calranix.gamepad.data

data class MoltChatResponse(
    val text: String = "",
    val emotion: String = "idle"
)
