/*
 * A champion's id, display name, tagline and Compose color, as listed in CHAMPIONS.
 */
package net.calranix.gamepad.data

import androidx.compose.ui.graphics.Color

data class Champion(
    val id: String,
    val name: String,
    val tagline: String,
    val color: Color,
)
