/*
 * Drives the entry screen through Robolectric against the in-memory database. Each test stores a
 * nick or a room, opens MainActivity with or without a link intent, presses buttons or dialog
 * buttons, and then checks toasts, the data written under salas and the stored room. Every
 * successful path ends in abreSala, which expects SalaActivity to be started and the entry screen
 * to finish. Tests that join a room first write that room with sala() from Prueba, because joining
 * looks up an existing room.
 */
package app.torribex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : Prueba() {

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call checks a new
     * start. isFinishing shows that the entry screen does not stay under the room.
     */
    private fun abreSala(a: MainActivity) {
        assertEquals(SalaActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    /**
     * Expects exactly one EditText in the latest dialog; single() throws if the code dialog has no
     * field or more than one.
     */
    private fun campoDelDialogo() = vistas(dialogo().window!!.decorView, EditText::class.java).single()

    @Test fun muestraLaEntradaConElNickGuardado() {
        Sala.guardarNick(app, "Rayo")
        val a = abrir(MainActivity::class.java)
        // The nick field is the only EditText on the entry screen, and it is filled in from the
        // stored nick.
        assertEquals("Rayo", vistas(a.window.decorView, EditText::class.java).single().text.toString())
        assertTrue(textos(a.window.decorView).containsAll(listOf("Crear sala", "Unirme con un código")))
    }

    @Test fun crearSalaPideNickYGuardaLaSala() {
        val a = abrir(MainActivity::class.java)
        // With the field empty, the press only shows the toast. The second press below is the one
        // that creates the room.
        pulsar(a, "Crear sala")
        assertEquals("Pon primero tu nick", ShadowToast.getTextOfLatestToast())

        // The surrounding spaces check trimming: every stored nick below must be exactly "Rayo".
        vistas(a.window.decorView, EditText::class.java).single().setText(" Rayo ")
        val antes = System.currentTimeMillis()
        pulsar(a, "Crear sala")
        val codigo = Sala.salaActual(app)!!
        // The code is six characters from a 32-symbol set that leaves out I, O, 0 and 1.
        assertTrue(codigo.matches(Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}")))
        val s = leer("salas/$codigo")
        val yo = Sala.uid()!!
        // creada must fall between the clock read before the press and now, so it is written at
        // creation time.
        assertTrue(s.child("creada").getValue(Long::class.java)!! in antes..System.currentTimeMillis())
        // The creator is the owner and the first member, with colour index 0. Long is asked for
        // because the database stub keeps whole numbers as Long.
        assertEquals(listOf(yo, "Rayo", "Rayo", 0L), listOf(s.child("dueno").getValue(String::class.java),
            s.child("duenoNick").getValue(String::class.java), s.child("miembros/$yo/nick").getValue(String::class.java),
            s.child("miembros/$yo/color").getValue(Long::class.java)))
        // Only the presence of entra is checked, not its value.
        assertTrue(s.hasChild("miembros/$yo/entra"))
        abreSala(a)
    }

    @Test fun unirmeConUnCodigo() {
        sala("ABC234", Sala.ahora(), "u1" to miembro("Bea", 0))
        Sala.guardarNick(app, "Ana")
        val a = abrir(MainActivity::class.java)
        pulsar(a, "Unirme con un código")
        // AB is too short for a code and gets the invalid-code toast. The dialog is then opened
        // again for a second try.
        campoDelDialogo().setText("AB")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Ese código no es válido", ShadowToast.getTextOfLatestToast())

        pulsar(a, "Unirme con un código")
        // Lower case is accepted and read as ABC234. Bea holds colour 0, so the joiner is expected
        // to take 1.
        campoDelDialogo().setText("abc234")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(1L, leer("salas/ABC234/miembros/${yo()}/color").getValue(Long::class.java))
        assertEquals("ABC234", Sala.salaActual(app))
        abreSala(a)
    }

    @Test fun unEnlaceEntraEnLaSala() {
        sala("ABC234", Sala.ahora(), "u1" to miembro("Bea", 0))
        Sala.guardarNick(app, "Ana")
        // A view intent whose path is /s/ plus the code joins at once with the stored nick, with
        // no dialog.
        val a = abrir(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${Sala.WEB}/s/ABC234")))
        assertEquals("Ana", leer("salas/ABC234/miembros/${yo()}/nick").getValue(String::class.java))
        abreSala(a)

        // Already in that room: it opens without joining again.
        Sala.bd.getReference("salas/ABC234/miembros/${yo()}").removeValue()
        abreSala(abrir(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${Sala.WEB}/s/ABC234"))))
        // The member node is still absent, which shows that opening the link a second time wrote
        // nothing.
        assertTrue(!leer("salas/ABC234/miembros/${yo()}").exists())
    }

    @Test fun unEnlaceSinNickRellenaElCodigo() {
        // No nick is stored, so the link cannot join. Instead, the code goes into the code
        // dialog's field and a toast asks for the nick.
        abrir(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${Sala.WEB}/s/ABC234")))
        assertEquals("Pon tu nick y pulsa Entrar", ShadowToast.getTextOfLatestToast())
        assertEquals("ABC234", campoDelDialogo().text.toString())
    }

    @Test fun ofreceUnaVezLaInvitacionCopiada() {
        sala("ABC234", Sala.ahora(), "u1" to miembro("Bea", 0))
        Sala.guardarNick(app, "Ana")
        // The clipboard holds the exact text the app builds for invitations, and the code is
        // expected to be read from it.
        app.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", Sala.mensajeInvitacion("Bea", "ABC234")))
        // The controller is built directly rather than through abrir, so that focus changes can be
        // driven on it.
        val c = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        // Focus is gained twice, yet only one dialog may appear: the copied invitation is offered
        // a single time.
        c.windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true); idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(textos(dialogo().window!!.decorView).contains("¿Entrar en la sala ABC234?"))
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("ABC234", Sala.salaActual(app))
        abreSala(c.get())
    }

    @Test fun conSalaGuardadaAbreLaSala() {
        Sala.guardarSala(app, "ABC234")
        // With a room already stored, opening the entry screen goes straight on without any press.
        abreSala(abrir(MainActivity::class.java))
    }
}
