/*
 * Keeps the rooms of the shared location race in the Realtime Database under salas/<code> and
 * keeps the local state that goes with them. crear and unirse first call conectar, which signs in
 * anonymously and tracks the server clock offset, so uid() is set before they write. leerMiembros
 * turns a room snapshot into Miembro values with the colour index resolved. UbicacionService fills
 * the pos and max children of the same member node. A private preferences file holds the nickname
 * and the active room code, so other screens and a restarted service can find the room again.
 */
package app.torribex

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/** Lógica de las salas: crear, unirse, salir, leer quién hay y guardar la sala activa. */
object Sala {

    const val URL_BD = "https://salas-bd.example"
    /**
     * Base of the invitation link: mensajeInvitacion appends /s/<code>, and extraerCodigo
     * recognises that path once the text is uppercased.
     */
    const val WEB = "https://salas-web.example"

    // La BD se abre con su URL.
    val bd: FirebaseDatabase by lazy { FirebaseDatabase.getInstance(URL_BD) }

    /** Desfase entre mi reloj y el del servidor. Así todos marcan el mismo momento de cierre. */
    @Volatile var desfase: Long = 0L
    /**
     * Ensures the offset listener is attached only once per process, however many times conectar
     * runs.
     */
    private var escuchandoDesfase = false

    /** Hora "de todos": la del teléfono corregida con el desfase. */
    fun ahora(): Long = System.currentTimeMillis() + desfase

    /** Mi id en la BD: el del usuario de la app. */
    fun uid(): String? = FirebaseAuth.getInstance().currentUser?.uid

    /** Entra en la BD: inicia el reloj y entra como usuario de la app. */
    fun conectar(listo: (error: String?) -> Unit) {
        if (!escuchandoDesfase) {
            escuchandoDesfase = true
            // Firebase publishes here the milliseconds to add to the local clock to estimate
            // server time. The listener stays attached and refreshes desfase on every change. A
            // cancellation keeps the last value.
            bd.getReference(".info/serverTimeOffset").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(s: DataSnapshot) { desfase = s.getValue(Long::class.java) ?: 0L }
                override fun onCancelled(e: DatabaseError) {}
            })
        }
        val auth = FirebaseAuth.getInstance()
        // An existing session reports success at once, so the same uid and member node are reused
        // across calls.
        if (auth.currentUser != null) { listo(null); return }
        auth.signInAnonymously()
            .addOnSuccessListener { listo(null) }
            .addOnFailureListener { listo("No he podido conectar: ${it.message}") }
    }

    const val MAX_PERSONAS = 6
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms. unirse treats a room as closed once ahora() passes
     * creada plus this.
     */
    const val DURACION_MS = 8 * 60 * 60 * 1000L
    private const val LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Six SecureRandom draws from 32 symbols give 32^6 = 1,073,741,824 possible codes.
     */
    private fun codigoNuevo(): String {
        val azar = SecureRandom().asKotlinRandom()
        return (1..6).map { LETRAS.random(azar) }.joinToString("")
    }

    /** Crea una sala con el usuario de la app como dueño y anfitrión. */
    fun crear(nick: String, listo: (codigo: String?, error: String?) -> Unit) {
        conectar { err ->
            if (err != null) { listo(null, err); return@conectar }
            // Safe to assert because conectar only passes a null error once a current user exists.
            val yo = uid()!!
            val codigo = codigoNuevo()
            // ServerValue.TIMESTAMP is filled in by the server, so creada uses the same clock as
            // ahora() on every phone. The creator takes colour 0, which unirse then skips.
            val datos = mapOf(
                "creada" to ServerValue.TIMESTAMP,
                "dueno" to yo,          // uid del dueño
                "duenoNick" to nick,
                "miembros" to mapOf(yo to mapOf("nick" to nick, "color" to 0, "entra" to ServerValue.TIMESTAMP))
            )
            bd.getReference("salas/$codigo").setValue(datos)
                .addOnSuccessListener { listo(codigo, null) }
                .addOnFailureListener { listo(null, "No he podido crear la sala: ${it.message}") }
        }
    }

    /** Entra a una sala existente. */
    fun unirse(codigo: String, nick: String, listo: (error: String?) -> Unit) {
        conectar { err ->
            if (err != null) { listo(err); return@conectar }
            val yo = uid()!!
            val ref = bd.getReference("salas/$codigo")
            ref.get().addOnSuccessListener { s ->
                    if (!s.exists()) { listo("La sala $codigo no existe."); return@addOnSuccessListener }
                    // A room without creada counts as created at 0, so the expiry check below
                    // treats it as closed.
                    val creada = s.child("creada").getValue(Long::class.java) ?: 0L
                    if (ahora() > creada + DURACION_MS) { listo("La sala $codigo ya se ha cerrado."); return@addOnSuccessListener }
                    val miembros = s.child("miembros")
                    // A returning member only gets its nick refreshed. It keeps its colour,
                    // position and top speed, and it is let in even when the room is full.
                    if (miembros.hasChild(yo)) { ref.child("miembros/$yo/nick").setValue(nick); listo(null); return@addOnSuccessListener }
                    // With six members already stored, a seventh uid is refused.
                    if (miembros.childrenCount >= MAX_PERSONAS) { listo("La sala está llena ($MAX_PERSONAS de $MAX_PERSONAS)."); return@addOnSuccessListener }
                    // Se elige el primer color libre entre los 6 posibles.
                    val usados = miembros.children.mapNotNull { it.child("color").getValue(Int::class.java) }.toSet()
                    // Example: colours {0, 2} in use gives 1. The fallback 0 applies only when all
                    // of 0..5 are taken.
                    val color = (0 until MAX_PERSONAS).firstOrNull { it !in usados } ?: 0
                    ref.child("miembros/$yo").setValue(
                        mapOf("nick" to nick, "color" to color, "entra" to ServerValue.TIMESTAMP)
                    ).addOnSuccessListener { listo(null) }
                        .addOnFailureListener { listo("No he podido entrar: ${it.message}") }
                }
                .addOnFailureListener { listo("No he podido leer la sala: ${it.message}") }
        }
    }

    /** Sale de la sala quitándome a mí mismo. */
    fun salir(codigo: String) {
        // Only this user's member node is deleted. The room and the code saved in preferences are
        // left as they are.
        val yo = uid() ?: return
        bd.getReference("salas/$codigo/miembros/$yo").removeValue()
    }

    /** Convierte el contenido de la sala en una lista de miembros con su posición. */
    fun leerMiembros(s: DataSnapshot): List<Miembro> = s.child("miembros").children.map { m ->
        val idColor = (m.child("color").getValue(Int::class.java) ?: 0)
            .coerceIn(0, Ui.COLORES.size - 1)
        // lat and lng stay null until the service uploads a first position. The other numbers
        // default to 0.
        Miembro(
            uid = m.key ?: "",
            nick = m.child("nick").getValue(String::class.java) ?: "?",
            color = Ui.COLORES[idColor],
            lat = m.child("pos/lat").getValue(Double::class.java),
            lng = m.child("pos/lng").getValue(Double::class.java),
            kmh = m.child("pos/kmh").getValue(Double::class.java) ?: 0.0,
            rumbo = (m.child("pos/rumbo").getValue(Double::class.java) ?: 0.0).toFloat(),
            t = m.child("pos/t").getValue(Long::class.java) ?: 0L,
            maxKmh = m.child("max/kmh").getValue(Double::class.java) ?: 0.0,
            maxT = m.child("max/t").getValue(Long::class.java) ?: 0L
        )
    }

    /**
     * A single private file holds both the nick key and the sala key.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("torribex", Context.MODE_PRIVATE)

    fun nickGuardado(ctx: Context): String = prefs(ctx).getString("nick", "") ?: ""
    fun guardarNick(ctx: Context, nick: String) = prefs(ctx).edit().putString("nick", nick).apply()
    fun salaActual(ctx: Context): String? = prefs(ctx).getString("sala", null)
    /**
     * Passing null as the value removes the key, after which salaActual returns null.
     */
    fun guardarSala(ctx: Context, codigo: String?) = prefs(ctx).edit().putString("sala", codigo).apply()

    /**
     * Accepts, after uppercasing, "Sala XXXXXX" as in the invitation text, then a /s/XXXXXX link,
     * then a bare six-character code. Example: "sala abc234" gives "ABC234". Anything else gives
     * null.
     */
    fun extraerCodigo(texto: String?): String? {
        if (texto.isNullOrBlank()) return null
        val t = texto.uppercase()
        Regex("SALA\\s+([A-Z2-9]{6})").find(t)?.let { return it.groupValues[1] }
        Regex("/S/([A-Z2-9]{6})").find(t)?.let { return it.groupValues[1] }
        return t.trim().takeIf { it.matches(Regex("^[A-Z2-9]{6}$")) }
    }

    /** Texto de invitación con el enlace a la sala. */
    fun mensajeInvitacion(nick: String, codigo: String): String =
        "$nick te invita a TorriBex\nSala $codigo · hasta $MAX_PERSONAS personas\n" +
            "Toca para verla en directo o entrar con la app: $WEB/s/$codigo"
}
