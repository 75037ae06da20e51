/*
 * Holds one navigation prompt: id, text, distance and phase.
 */
package id.garrilor.omox

data class NavPrompt(val id: String, val text: String, val distanceMeters: Double, val phase: String)
