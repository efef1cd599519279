/*
 * Runs the location service directly with Robolectric's service controller and feeds it GPS fixes
 * through the shadow LocationManager, which the fused-location stub listens to. Each fix is
 * delivered on the main looper, and fijar drains it. The tests then read what the service wrote
 * under the own member: pos for each fix checked, and max only for fixes that pass the service's
 * checks. The service is started with the room code and an end time, and stops itself when that
 * end is already past.
 */
package app.torribex

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class UbicacionServiceTest : Prueba() {

    /**
     * Shadow of the LocationManager the fused-location stub registers with. It is used to push
     * fixes and to count listeners.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    private fun arrancar(fin: Long): ServiceController<UbicacionService> {
        // The fused-location stub throws SecurityException unless fine or coarse location is
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Sala.guardarSala(app, "ABC234")
        val intent = Intent(app, UbicacionService::class.java).putExtra("sala", "ABC234").putExtra("fin", fin)
        // Both create and startCommand run, as the system would on startService, and idle() lets
        // the first database work finish.
        return Robolectric.buildService(UbicacionService::class.java, intent).create().startCommand(0, 1).also { idle() }
    }

    private fun fijar(t: Long, ms: Float, precision: Float = 5f) {
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.98; longitude = -1.13; speed = ms; bearing = 90f; accuracy = precision; time = t
            // The provider passes on at most one fix a second.
            elapsedRealtimeNanos = t * 1_000_000
        })
        idle()
    }

    /**
     * Returns null while no max has been written.
     */
    private fun punta() = leer("salas/ABC234/miembros/${yo()}/max/kmh").getValue(Double::class.java)

    @Test fun subeCadaPosicion() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 2))
        val s = arrancar(Sala.ahora() + 60_000).get()
        val n = shadowOf(s).lastForegroundNotification.extras
        assertEquals("TorriBex está compartiendo tu ubicación", n.getString(Notification.EXTRA_TITLE))
        assertEquals("Sala ABC234 · toca para abrir el mapa", n.getCharSequence(Notification.EXTRA_TEXT).toString())

        val antes = Sala.ahora()
        // 10.12 m/s × 3.6 = 36.432 km/h, which is stored as 36.4.
        fijar(1000, 10.12f)
        val m = leer("salas/ABC234/miembros/$yo")
        assertEquals(listOf(37.98, -1.13, 36.4, 90.0), listOf("lat", "lng", "kmh", "rumbo").map { m.child("pos/$it").getValue(Double::class.java) })
        // The fix carries time 1000, yet pos/t lies between the clock read before the fix and now.
        // So t is set when writing, not taken from the fix.
        assertTrue(m.child("pos/t").getValue(Long::class.java)!! in antes..Sala.ahora())
        assertEquals("Ana" to 2L, m.child("nick").getValue(String::class.java) to m.child("color").getValue(Long::class.java))
    }

    @Test fun laPuntaSoloSubeConLecturasFiables() {
        sala("ABC234", Sala.ahora(), yo() to miembro("Ana", 0))
        arrancar(Sala.ahora() + 60_000)
        fijar(1000, 10f)
        assertNull("la primera muestra nunca", punta())
        fijar(2000, 11f, precision = 30f)
        assertNull("precisión de más de 25 m", punta())
        // 30 m/s is 108 km/h, far more than 25 km/h above the readings before it, so it is
        // skipped.
        fijar(3000, 30f)
        assertNull("salto de más de 25 km/h por segundo", punta())
        fijar(4000, 30.5f)
        // 30.5 m/s × 3.6 = 109.8 km/h, only 1.8 km/h above the previous 108, so it becomes the
        // record.
        assertEquals(109.8, punta()!!, 0.001)
    }

    @Test fun seParaAlCerrarseLaSala() {
        sala("ABC234", Sala.ahora(), yo() to miembro("Ana", 0))
        // An end 1 ms in the past makes the service stop itself right after starting and clear the
        // stored room.
        val c = arrancar(Sala.ahora() - 1)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertNull(Sala.salaActual(app))
        // The GPS listener stays registered until destroy, which removes it.
        assertEquals(1, gps.getLocationUpdateListeners().size)
        c.destroy()
        assertEquals(0, gps.getLocationUpdateListeners().size)
    }
}
