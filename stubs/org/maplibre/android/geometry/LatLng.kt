/*
 * Stand-in for MapLibre's geometry (the native renderer cannot load on the JVM host): a point and
 * the bounds that hold a set of points.
 */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds internal constructor(
    val latitudeNorth: Double, val latitudeSouth: Double, val longitudeEast: Double, val longitudeWest: Double
) {
    class Builder {
        private val puntos = ArrayList<LatLng>()

        fun include(latLng: LatLng) = apply { puntos += latLng }

        fun build() = LatLngBounds(
            puntos.maxOf { it.latitude }, puntos.minOf { it.latitude },
            puntos.maxOf { it.longitude }, puntos.minOf { it.longitude }
        )
    }
}
