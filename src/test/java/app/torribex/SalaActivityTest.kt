/*
 * Checks the room screen. Each test writes a room with members, positions and records as other
 * phones would, and opens it the way the app does, through MainActivity. It then reads the list,
 * the map camera, dialogs, toasts, started intents and services. Database changes made during a
 * test reach the open screen only after idle(). The helper mapa fetches the map instance, and
 * vuelveAlInicio gathers the checks for being sent back to the entry screen with the stored room
 * cleared.
 */
package app.torribex

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * A fixed 411 × 891 dp screen keeps the map size stable, which the framing checks in
 * verATodosEncuadraLasPosiciones depend on.
 */
@Config(qualifiers = "w411dp-h891dp")
class SalaActivityTest : Prueba() {

    /**
     * Granted all together when the service is to start with every permission held.
     */
    private val permisos = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Longitude is always -1.13, so distances between members depend on latitude alone.
     */
    private fun pos(lat: Double, kmh: Double, t: Long) = mapOf("lat" to lat, "lng" to -1.13, "kmh" to kmh, "rumbo" to 0.0, "t" to t)

    /** Opens the room as the app does: MainActivity finds the stored room and starts SalaActivity. */
    private fun entrar(codigo: String = "ABC234"): SalaActivity {
        Sala.guardarSala(app, codigo)
        val main = abrir(MainActivity::class.java)
        // SalaActivity receives the very intent MainActivity started, with whatever extras
        // MainActivity put in it.
        return abrir(SalaActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    private fun mapa(a: SalaActivity): MapLibreMap {
        var m: MapLibreMap? = null
        // getMapAsync delivers the map through the looper, so idle() must run before m!!.
        vistas(a.window.decorView, MapView::class.java).single().getMapAsync { m = it }
        idle()
        return m!!
    }

    private fun vuelveAlInicio(a: SalaActivity, aviso: String) {
        assertEquals(aviso, ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertNull(Sala.salaActual(app))
    }

    @Test fun muestraMapaListaYCuentaAtras() {
        val yo = yo(); val ahora = Sala.ahora()
        // The room was created 90 s ago. With the 8-hour life named in the closing message, 7 h 58
        // min 30 s remain, shown as 7 h 58 min. Four of the six places are taken, and Dana has no
        // position.
        sala("ABC234", ahora - 90_000, yo to miembro("Ana", 0, pos(37.98, 0.0, ahora)),
            "u1" to miembro("Bea", 1, pos(37.98765, 42.6, ahora)),
            "u2" to miembro("Carla", 2, pos(37.96, 0.0, ahora - 12_000)), "u3" to miembro("Dana", 3))
        val a = entrar()
        val t = textos(a.window.decorView)
        // Bea's 42.6 km/h appears as 42, so speed is cut to whole km/h. Dana, who has no position,
        // reads esperando GPS.
        assertTrue(t.containsAll(listOf("ABC234", "4 / 6 · se cierra en 7 h 58 min", "Ana (tú)", "Bea · 42 km/h", "Dana", "esperando GPS")))
        // There is one arrow per member with a position: Ana, Bea and Carla.
        assertEquals(3, vistas(a.window.decorView, Flecha::class.java).size)
        // The own row comes before the other members' distance rows.
        assertTrue(t.indexOf("Ana (tú)") < t.indexOfFirst { it.startsWith("Bea · a") })
        // Bea is 0.00765° of latitude north of Ana, about 0.00765 × 111 km ≈ 850 m. The pattern
        // accepts 840 to 859 m to allow for rounding in the distance formula.
        assertTrue(t.any { it.matches(Regex("Bea · a 8[45]\\d m")) })
        // Carla is 0.02° south, about 2.2 km, written with a decimal comma.
        assertTrue(t.contains("Carla · a 2,2 km"))
        // Carla's fix was 12 s old when written; 13 s is accepted in case a second passes before
        // the check.
        assertTrue(t.any { it.matches(Regex("Carla · hace 1[23] s")) })
    }

    @Test fun invitarPorWhatsAppOConSelector() {
        yo(); sala("ABC234", Sala.ahora(), "u1" to miembro("Bea", 0))
        Sala.guardarNick(app, "Ana")
        val a = entrar()
        val pm = shadowOf(app.packageManager)
        // checkActivities makes startActivity fail for any intent that nothing resolves, so the
        // chooser has to be registered first.
        shadowOf(app).checkActivities(true)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Selector" } })
        // With nothing registered for the com.whatsapp package, Invitar opens a chooser around a
        // plain-text share intent.
        pulsar(a, "Invitar")
        val selector = shadowOf(a).nextStartedActivity
        assertEquals("Invitar a la sala", selector.getStringExtra(Intent.EXTRA_TITLE))
        val texto = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Sala.mensajeInvitacion("Ana", "ABC234"), texto.getStringExtra(Intent.EXTRA_TEXT))

        // Once that package resolves the share intent, the next press starts it directly, with the
        // same text and the plain-text type.
        pm.addResolveInfoForIntent(Intent(texto).setPackage("com.whatsapp"), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "Chat" } })
        pulsar(a, "Invitar")
        val wa = shadowOf(a).nextStartedActivity
        assertEquals(listOf("com.whatsapp", "text/plain", Sala.mensajeInvitacion("Ana", "ABC234")),
            listOf(wa.`package`, wa.type, wa.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test fun recordsDeMayorAMenor() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0), "u1" to miembro("Bea", 1))
        val a = entrar()
        pulsar(a, "Récords")
        // While no member has a max, the dialog shows the empty message.
        assertTrue(textos(dialogo().window!!.decorView).contains("Todavía no hay récords. ¡A rodar!"))
        dialogo().dismiss()

        // Bea's 92.9 is expected to show as 92 km/h.
        Sala.bd.getReference("salas/ABC234/miembros").updateChildren(mapOf(
            "$yo/max" to mapOf("kmh" to 50.0, "t" to Sala.ahora()), "u1/max" to mapOf("kmh" to 92.9, "t" to Sala.ahora())))
        idle()
        pulsar(a, "Récords")
        val t = textos(dialogo().window!!.decorView)
        assertTrue(t.contains("Récords de la sala"))
        // Records are sorted highest first, each with its rank before the name. The filter keeps
        // only the rank digits, the two names and the speeds, and drops the title.
        assertEquals(listOf("1", "Bea", "92 km/h", "2", "Ana", "50 km/h"), t.filter { it.matches(Regex("\\d|Bea|Ana|\\d+ km/h")) })
    }

    @Test fun verATodosEncuadraLasPosiciones() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0), "u1" to miembro("Bea", 1))
        val a = entrar()
        pulsar(a, "Ver a todos")
        // No member has a position yet, so the press only shows a toast.
        assertEquals("Todavía nadie tiene posición.", ShadowToast.getTextOfLatestToast())

        Sala.bd.getReference("salas/ABC234/miembros/u1/pos").setValue(pos(38.0, 0.0, Sala.ahora())); idle()
        pulsar(a, "Ver a todos")
        // m is fetched once and reused below, so the later reads see the camera as moved by the
        // third press.
        val m = mapa(a)
        // A single position is centred at zoom 15.
        assertEquals(LatLng(38.0, -1.13) to 15.0, m.cameraPosition.target to m.cameraPosition.zoom)

        Sala.bd.getReference("salas/ABC234/miembros/$yo/pos").setValue(pos(37.9, 0.0, Sala.ahora())); idle()
        pulsar(a, "Ver a todos")
        val vista = vistas(a.window.decorView, MapView::class.java).single()
        val d = a.resources.displayMetrics.density
        for (lat in listOf(38.0, 37.9)) {
            val p = m.projection.toScreenLocation(LatLng(lat, -1.13))
            // With two positions, both must lie inside the view minus a padding of 70 dp on each
            // side, 140 dp at the top and 360 dp at the bottom. The ±1 px allows for rounding.
            assertTrue(p.x >= 70 * d - 1 && p.x <= vista.width - 70 * d + 1)
            assertTrue(p.y >= 140 * d - 1 && p.y <= vista.height - 360 * d + 1)
        }
    }

    @Test fun encuadraLaPrimeraPosicion() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0, pos(38.0, 0.0, Sala.ahora())))
        // A member's first position centres the map at zoom 15 when the room opens, with no press
        // needed.
        val m = mapa(entrar())
        assertEquals(LatLng(38.0, -1.13) to 15.0, m.cameraPosition.target to m.cameraPosition.zoom)
    }

    @Test fun salirQuitaElMiembroYVuelveAlInicio() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0), "u1" to miembro("Bea", 1))
        val a = entrar()
        pulsar(a, "Salir de la sala")
        // Salir asks for confirmation, and only the positive button leaves.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(leer("salas/ABC234/miembros/$yo").exists())
        // Leaving stops the location service, removes the own member node, clears the stored room
        // and returns to MainActivity.
        assertEquals(UbicacionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(Sala.salaActual(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun saleSolaSiLaSalaDesapareceOTeSacan() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0), "u1" to miembro("Bea", 1))
        var a = entrar()
        // Removing the own member while the room still exists gives the toast saying you are no
        // longer in the room.
        Sala.bd.getReference("salas/ABC234/miembros/$yo").removeValue(); idle()
        vuelveAlInicio(a, "Ya no estás en esta sala.")

        // The room is written again so that a second screen can be opened. Deleting the whole room
        // then gives the other toast.
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0))
        a = entrar()
        Sala.bd.getReference("salas/ABC234").removeValue(); idle()
        vuelveAlInicio(a, "La sala ya no existe.")
    }

    @Test fun seCierraALasOchoHoras() {
        val yo = yo()
        // A room already 1 s past its end closes as soon as the screen opens.
        sala("ABC234", Sala.ahora() - Sala.DURACION_MS - 1000, yo to miembro("Ana", 0))
        vuelveAlInicio(entrar(), "La sala ha llegado a las 8 horas y se ha cerrado.")

        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0))
        val a = entrar()
        // Only the one-second tick can notice the end.
        Sala.bd.getReference("salas/ABC234/creada").setValue(Sala.ahora() - Sala.DURACION_MS + 1500); idle()
        // Real time moves past the end. The looper advance on the next line then runs the pending
        // one-second tick, which finds the room over.
        Thread.sleep(1600)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        vuelveAlInicio(a, "La sala ha llegado a las 8 horas y se ha cerrado.")
    }

    @Test fun atrasDejaLaSalaAbierta() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), yo to miembro("Ana", 0))
        val a = entrar()
        // Back sends the task to the background instead of finishing, so both the screen and the
        // stored code remain.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
        assertEquals("ABC234", Sala.salaActual(app))
    }

    @Test fun arrancaElServicioConPermiso() {
        val yo = yo(); val creada = Sala.ahora()
        sala("ABC234", creada, yo to miembro("Ana", 0))
        val a = entrar()
        // The first opening asks for permissions instead of starting the service.
        val pedido = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*permisos)
        // The grants are given both to the shadow application and through the result callback, as
        // the system would give them.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        val i = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, UbicacionService::class.java), i.component)
        // The service gets the room code and its end time, creada + DURACION_MS, as extras.
        assertEquals("ABC234" to creada + Sala.DURACION_MS, i.getStringExtra("sala") to i.getLongExtra("fin", 0))

        // Permission already granted: the service starts at once.
        entrar()
        assertEquals(ComponentName(app, UbicacionService::class.java), shadowOf(app).nextStartedService.component)

        // Location held and notifications refused: only notifications are asked, and the service starts.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Fine and coarse location are still granted from before, so only notifications are
        // missing.
        val b = entrar()
        val avisos = shadowOf(b).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), avisos.requestedPermissions.toList())
        // Refusing notifications does not block the service: it starts with location alone.
        b.onRequestPermissionsResult(avisos.requestCode, avisos.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(ComponentName(app, UbicacionService::class.java), shadowOf(app).nextStartedService.component)
    }
}
