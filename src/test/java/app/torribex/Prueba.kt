/*
 * Base class for the Robolectric tests. It empties the shared in-memory database before each test,
 * opens activities and closes them afterwards, and reads views off the screen. Database listeners
 * and task callbacks are posted to the main looper, so the helpers call idle() after each write or
 * open and before any check. Activities opened through abrir are kept in abiertas and torn down
 * after the test in the order pause, stop, destroy.
 */
package app.torribex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.DataSnapshot
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the tests share: a clean database, the activities they open, and reading the screen. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {

    val app get() = RuntimeEnvironment.getApplication()
    private val abiertas = ArrayList<ActivityController<*>>()

    /**
     * The database stub lives for the whole process, so without this step rooms from an earlier
     * test would still be there.
     */
    @Before fun vaciarBd() { Sala.bd.getReference("salas").removeValue(); idle() }

    /**
     * runCatching keeps one failing controller from stopping the others from closing.
     */
    @After fun cerrar() { abiertas.forEach { runCatching { it.pause().stop().destroy() } } }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs in through Sala and drains the looper so that uid() is set. The auth stub keeps one
     * uid for the process, so repeated calls return the same value.
     */
    fun yo(): String { Sala.conectar {}; idle(); return Sala.uid()!! }

    fun leer(ruta: String): DataSnapshot {
        var s: DataSnapshot? = null
        // The success listener runs on the main looper, so s stays null until idle() below. s!!
        // throws if the read never completed.
        Sala.bd.getReference(ruta).get().addOnSuccessListener { s = it }
        idle()
        return s!!
    }

    /** Writes a room as another phone would. */
    fun sala(codigo: String, creada: Long, vararg miembros: Pair<String, Map<String, Any>>) {
        // The first member given becomes dueno, so at least one member is required; miembros[0]
        // throws otherwise. The stub stores values such as an Int colour as Long.
        Sala.bd.getReference("salas/$codigo").setValue(mapOf("creada" to creada, "dueno" to miembros[0].first,
            "miembros" to miembros.toMap()))
        idle()
    }

    /**
     * pos and max are left out when null, so the member node then has no such child.
     */
    fun miembro(nick: String, color: Int, pos: Map<String, Any>? = null, max: Map<String, Any>? = null) =
        listOfNotNull("nick" to nick, "color" to color, pos?.let { "pos" to it }, max?.let { "max" to it }).toMap()

    /**
     * The controller is recorded before setup, so cerrar closes it even if a later step of the
     * test fails. idle() lets the screen receive its first database snapshots.
     */
    fun <A : Activity> abrir(clase: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(clase, intent).also { abiertas += it }.setup().get().also { idle() }

    /**
     * Walks the tree depth-first, parent before children, and includes v itself when it matches.
     * SalaActivityTest's checks on the order of texts rely on this order.
     */
    fun <T : View> vistas(v: View, clase: Class<T>): List<T> =
        listOfNotNull(clase.takeIf { it.isInstance(v) }?.cast(v)) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it), clase) } } ?: emptyList())

    fun textos(v: View) = vistas(v, TextView::class.java).map { it.text.toString() }

    fun pulsar(a: Activity, texto: String) {
        // Presses the first button whose text equals texto. first throws if no button matches,
        // which fails the test.
        vistas(a.window.decorView, Button::class.java).first { it.text == texto }.performClick(); idle()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an androidx AlertDialog.
     */
    fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
}
