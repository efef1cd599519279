/*
 * One member's state: nick, color, optional position, speed, heading, top speed.
 */
package app.torribex

data class Miembro(
    val uid: String, val nick: String, val color: Int,
    val lat: Double?, val lng: Double?,
    val kmh: Double, val rumbo: Float, val t: Long,
    val maxKmh: Double, val maxT: Long
)
