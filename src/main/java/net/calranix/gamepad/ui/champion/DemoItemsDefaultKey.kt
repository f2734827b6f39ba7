/*
 * Returns null for any string, so demo items get keys by position.
 */
package net.calranix.gamepad.ui.champion

internal val DemoItemsDefaultKey = { _: String -> null }
