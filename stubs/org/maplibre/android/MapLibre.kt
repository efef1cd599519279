/*
 * Stand-in for MapLibre, a native map renderer that cannot load on the JVM host used here. The
 * map draws no tiles; see maps/MapView.kt.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instancia = MapLibre()

        @JvmStatic fun getInstance(context: Context): MapLibre = instancia
    }
}
