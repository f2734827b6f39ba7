/*
 * Holds a single chat message as a role and its text content.
 */
package net.calranix.gamepad.data

data class ChatMessage(
    val role: String,
    val content: String,
)
