/*
 * Stand-in for MapLibre's map view (a native renderer that cannot load on the JVM host): a plain
 * view that hands over one map. The map keeps its style without fetching or drawing tiles, moves
 * its camera at once when asked and projects points on the view with Web Mercator.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import kotlin.math.pow

class MapView(context: Context) : View(context) {

    private val mapa = MapLibreMap(this)
    private val fallos = ArrayList<OnDidFailLoadingMapListener>()

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onDestroy() {}

    /** The map is handed over once the view is attached to a window, as the native one is. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(mapa) }
    }

    /** Kept only: no style is fetched here, so none fails. */
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { fallos += listener }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

fun interface OnDidFailLoadingMapListener {
    fun onDidFailLoadingMap(errorMessage: String)
}

class MapLibreMap internal constructor(private val vista: MapView) {

    val uiSettings = UiSettings()
    private var style: Style.Builder? = null
    var cameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).build()
        private set
    private val movimientos = ArrayList<OnCameraMoveListener>()

    val projection = Projection(this)

    internal val ancho get() = vista.width
    internal val alto get() = vista.height
    /** Width of the whole world in pixels at this zoom. */
    internal fun mundo(zoom: Double) = 512.0 * vista.resources.displayMetrics.density * 2.0.pow(zoom)

    fun setStyle(builder: Style.Builder) { style = builder }

    fun setCameraPosition(position: CameraPosition) {
        cameraPosition = position
        movimientos.forEach { it.onCameraMove() }
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { movimientos += listener }

    fun moveCamera(update: CameraUpdate) = setCameraPosition(update.getCameraPosition(this))

    /** Moves at once: nothing is drawn, so there is nothing to animate. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }
}

class Projection internal constructor(private val mapa: MapLibreMap) {

    fun toScreenLocation(latLng: LatLng): PointF {
        val camara = mapa.cameraPosition
        val centro = camara.target ?: LatLng(0.0, 0.0)
        val mundo = mapa.mundo(camara.zoom)
        val x = (CameraUpdateFactory.x(latLng.longitude) - CameraUpdateFactory.x(centro.longitude)) * mundo
        val y = (CameraUpdateFactory.y(latLng.latitude) - CameraUpdateFactory.y(centro.latitude)) * mundo
        return PointF((mapa.ancho / 2.0 + x).toFloat(), (mapa.alto / 2.0 + y).toFloat())
    }
}

class UiSettings internal constructor() {
    var isLogoEnabled = true
    var isCompassEnabled = true
    var isRotateGesturesEnabled = true
    private val margenes = IntArray(4)

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) {
        intArrayOf(left, top, right, bottom).copyInto(margenes)
    }
}

class Style private constructor() {
    class Builder {
        private var uri: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri }
    }
}
