/*
 * Stand-in for MapLibre's camera (the native renderer cannot load on the JVM host): a target and a
 * zoom, and the updates that move them. Zoom z shows the Web Mercator world 512 dp wide times 2^z.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

class CameraPosition internal constructor(val target: LatLng?, val zoom: Double) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** The largest zoom that fits the bounds inside the map less the paddings, centred there. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) =
        CameraUpdate { map ->
            val oeste = x(bounds.longitudeWest); val este = x(bounds.longitudeEast)
            val norte = y(bounds.latitudeNorth); val sur = y(bounds.latitudeSouth)
            val ancho = (map.ancho - paddingLeft - paddingRight).toDouble()
            val alto = (map.alto - paddingTop - paddingBottom).toDouble()
            val zoom = min(log2(ancho / ((este - oeste) * map.mundo(0.0))), log2(alto / ((sur - norte) * map.mundo(0.0))))
                .coerceIn(0.0, 25.5)
            val mundo = map.mundo(zoom)
            // The camera target sits at the map's centre; the bounds' centre goes to the padded centre.
            val cx = (oeste + este) / 2 - (paddingLeft - paddingRight) / 2.0 / mundo
            val cy = (norte + sur) / 2 - (paddingTop - paddingBottom) / 2.0 / mundo
            CameraPosition(LatLng(latitud(cy), (cx - 0.5) * 360.0), zoom)
        }

    /** Web Mercator, with the world from 0 to 1 on each axis. */
    internal fun x(longitude: Double) = longitude / 360.0 + 0.5
    internal fun y(latitude: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)
    private fun latitud(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)
}
