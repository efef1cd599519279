/*
 * Tests Sala's reading and joining logic directly against the in-memory database, without opening
 * any screen. unirse wraps the callback-based join: it starts the join, drains the looper and
 * returns what the callback received. null there means success, and a string is the refusal
 * message. Each room is written with Prueba.sala before the join.
 */
package app.torribex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SalaTest : Prueba() {

    private fun unirse(codigo: String, nick: String = "Ana"): String? {
        // The sentinel tells a join whose callback never ran apart from a success, which reports
        // null.
        var r: String? = "sin respuesta"
        Sala.unirse(codigo, nick) { r = it }
        idle()
        return r
    }

    @Test fun leerMiembrosDaCadaMiembroConSuPosicion() {
        sala("ABC234", 5L,
            "u1" to miembro("Bea", 2, mapOf("lat" to 37.5, "lng" to -1.25, "kmh" to 42.5, "rumbo" to 90.0, "t" to 1000L),
                mapOf("kmh" to 80.3, "t" to 900L)),
            "u2" to miembro("Carla", 9))
        // The order Bea, Carla follows the keys u1, u2, because the database stub keeps children
        // sorted by key.
        val (bea, carla) = Sala.leerMiembros(leer("salas/ABC234"))
        // The stored colour index 2 picks COLORES[2], and the Float 90f matches the stored rumbo
        // of 90.0.
        assertEquals(Miembro("u1", "Bea", Ui.COLORES[2], 37.5, -1.25, 42.5, 90f, 1000L, 80.3, 900L), bea)
        // Index 9 is expected to give COLORES[5]. A member with no pos gets null coordinates and
        // zero speed, heading and times.
        assertEquals(Miembro("u2", "Carla", Ui.COLORES[5], null, null, 0.0, 0f, 0L, 0.0, 0L), carla)
    }

    @Test fun unirseRechazaSalasQueNoSirven() {
        yo()
        assertEquals("La sala ZZZ222 no existe.", unirse("ZZZ222"))
        // The room was created DURACION_MS + 1 s ago, so its time is up.
        sala("VIEJA2", Sala.ahora() - Sala.DURACION_MS - 1000, "u1" to miembro("Bea", 0))
        assertEquals("La sala VIEJA2 ya se ha cerrado.", unirse("VIEJA2"))
        // Six members, u0 to u5, fill the room, and the refusal reports 6 of 6.
        sala("LLENA2", Sala.ahora(), *Array(6) { "u$it" to miembro("N$it", it) })
        assertEquals("La sala está llena (6 de 6).", unirse("LLENA2"))
        assertNull(leer("salas/LLENA2/miembros/${yo()}").getValue(String::class.java))
    }

    @Test fun unirseTomaElPrimerColorLibreYQuienVuelveConservaElSuyo() {
        val yo = yo()
        sala("ABC234", Sala.ahora(), "u1" to miembro("Bea", 0), "u2" to miembro("Carla", 2))
        // Bea holds colour 0 and Carla colour 2, so the first free index is 1.
        assertNull(unirse("ABC234"))
        assertEquals(1L, leer("salas/ABC234/miembros/$yo/color").getValue(Long::class.java))

        // The room is full, but the joiner is already one of its six members.
        sala("LLENA2", Sala.ahora(), *Array(5) { "u$it" to miembro("N$it", it) },
            yo to miembro("Ana", 5, mapOf("lat" to 1.0, "lng" to 2.0)))
        assertNull(unirse("LLENA2", "Anita"))
        val m = Sala.leerMiembros(leer("salas/LLENA2")).first { it.uid == yo }
        // Rejoining keeps colour 5 and the stored position but takes the new nick.
        assertEquals(listOf("Anita", Ui.COLORES[5], 1.0), listOf(m.nick, m.color, m.lat))
    }

    @Test fun extraerCodigoEntiendeInvitacionEnlaceYCodigo() {
        // A code is found inside a sentence, in a link ending in /s/ and the code, or alone
        // between spaces, and comes back in upper case.
        assertEquals("ABC234", Sala.extraerCodigo("sala abc234"))
        assertEquals("ABC234", Sala.extraerCodigo("mira ${Sala.WEB}/s/abc234"))
        assertEquals("ABC234", Sala.extraerCodigo(" abc234 "))
        assertNull(Sala.extraerCodigo("hola a todos"))
    }
}
