/*
 * Builds the entry screen in code and asks for a nick. It then creates a room or joins one by a
 * code that comes from typing, from a link that opens the activity, or from an invitation in the
 * clipboard. Once a room is stored, it starts SalaActivity and finishes itself. ocupado blocks a
 * second create or join while one is pending, and codigoDelEnlace holds a link code until onResume
 * handles it.
 */
package app.torribex

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var campoNick: EditText
    /**
     * Code taken from the launching or latest intent. atenderEnlace clears it, so each link is
     * handled only once.
     */
    private var codigoDelEnlace: String? = null
    /**
     * Last clipboard code offered. It keeps the same invitation from being offered again every
     * time focus returns.
     */
    private var codigoYaOfrecido: String? = null
    /**
     * True while a create or join callback is pending. Both callbacks reset it, on success and on
     * error.
     */
    private var ocupado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = { v: Float -> Ui.dp(this, v) }

        val raiz = Ui.columna(this).apply {
            setPadding(d(24f), d(72f), d(24f), d(32f)); setBackgroundColor(Ui.FONDO)
        }

        raiz.addView(Ui.texto(this, "TorriBex", 40f, Ui.TEXTO, true)
            .apply { gravity = Gravity.CENTER }, Ui.lp(MATCH_PARENT, WRAP_CONTENT, d(24f)))
        raiz.addView(Ui.texto(this, "Mira dónde va tu grupo y a qué velocidad, en directo.", 15f,
            Ui.TENUE).apply { gravity = Gravity.CENTER }, Ui.lp(MATCH_PARENT, WRAP_CONTENT, d(12f)))

        raiz.addView(Ui.texto(this, "Tu nick", 13f, 0xFFC9CFD8.toInt(), true),
            Ui.lp(MATCH_PARENT, WRAP_CONTENT, d(48f)))
        campoNick = EditText(this).apply {
            setText(Sala.nickGuardado(this@MainActivity))
            hint = "Ej.: Rayo"; setHintTextColor(Ui.GRIS)
            setTextColor(Ui.TEXTO); textSize = 17f
            isSingleLine = true
            // Nicks are capped at 14 characters.
            filters = arrayOf(InputFilter.LengthFilter(14))
            background = Ui.caja(Ui.SUPERFICIE, 14f, this@MainActivity, Ui.BORDE)
            setPadding(d(16f), 0, d(16f), 0)
        }
        raiz.addView(campoNick, Ui.lp(MATCH_PARENT, d(52f), d(10f)))
        raiz.addView(Ui.texto(this, "Es lo que verán los demás encima de tu punto.", 12f,
            Ui.TENUE), Ui.lp(MATCH_PARENT, WRAP_CONTENT, d(8f)))

        val crear = Ui.boton(this, "Crear sala", true)
        val unirse = Ui.boton(this, "Unirme con un código", false)
        raiz.addView(crear,
            Ui.lp(MATCH_PARENT, d(56f), d(40f)))
        raiz.addView(unirse,
            Ui.lp(MATCH_PARENT, d(56f), d(12f)))
        raiz.addView(Ui.texto(this,
            "Las salas admiten hasta 6 personas y se cierran solas a las 8 horas.", 13f,
            Ui.TENUE).apply {
            background = Ui.caja(Ui.SUPERFICIE, 14f, this@MainActivity)
            setPadding(d(16f), d(14f), d(16f), d(14f))
        }, Ui.lp(MATCH_PARENT, WRAP_CONTENT, d(40f)))

        crear.setOnClickListener { crearSala() }
        unirse.setOnClickListener { pedirCodigo(null) }

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Ui.FONDO); isFillViewport = true
            addView(raiz, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        setContentView(scroll)

        Sala.conectar {}
        // This only stores the code. onResume, which runs next, acts on it.
        codigoDelEnlace = codigoDe(intent)
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent keeps getIntent current. The onResume that follows handles the fresh code.
        super.onNewIntent(intent); setIntent(intent); codigoDelEnlace = codigoDe(intent)
    }

    private fun codigoDe(i: Intent?): String? {
        val uri = i?.data ?: return null
        // Uses the link's last path segment, or the host when there is no path. A null result
        // means no valid code.
        return Sala.extraerCodigo(uri.lastPathSegment ?: uri.host)
    }

    // Si llegamos por un enlace, decide qué hacer con el código.
    private fun atenderEnlace(): Boolean {
        val cod = codigoDelEnlace ?: return false
        // Cleared before acting, so later resumes don't repeat the join.
        codigoDelEnlace = null
        val actual = Sala.salaActual(this)
        // Already a member of this room, so it opens directly without joining again.
        if (actual == cod) { abrirSala(); return true }   // ya eres miembro
        // Without a nick, entrar would stop in nick(), so the code is prefilled in the join dialog
        // instead.
        if (campoNick.text.isNullOrBlank()) {
            Toast.makeText(this, "Pon tu nick y pulsa Entrar", Toast.LENGTH_LONG).show()
            pedirCodigo(cod)
        } else entrar(cod)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Enlace directo o sala ya guardada: entramos sin pasos.
        if (atenderEnlace()) return
        // A stored room skips this screen entirely.
        if (Sala.salaActual(this) != null) { abrirSala(); return }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Checks again each time the window regains focus, for example after the user copies a
        // link in another app.
        if (hasFocus && !isFinishing) mirarPortapapeles()
    }

    private fun nick(): String? {
        // The nick is trimmed. A blank one returns null and focuses the field, and a valid one is
        // saved before use.
        val n = campoNick.text.toString().trim()
        if (n.isEmpty()) {
            Toast.makeText(this, "Pon primero tu nick", Toast.LENGTH_SHORT).show()
            campoNick.requestFocus(); return null
        }
        Sala.guardarNick(this, n)
        return n
    }

    private fun crearSala() {
        if (ocupado) return
        val n = nick() ?: return
        ocupado = true
        // The callback gets either a code or an error. A null code shows the error, or "Error"
        // when none is given.
        Sala.crear(n) { codigo, error ->
            ocupado = false
            if (codigo == null) Toast.makeText(this, error ?: "Error", Toast.LENGTH_LONG).show()
            else { Sala.guardarSala(this, codigo); abrirSala() }
        }
    }

    private fun entrar(codigo: String) {
        if (ocupado) return
        val n = nick() ?: return
        ocupado = true
        // A null error means the join succeeded.
        Sala.unirse(codigo, n) { error ->
            ocupado = false
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            else { Sala.guardarSala(this, codigo); abrirSala() }
        }
    }

    private fun pedirCodigo(sugerido: String?) {
        val campo = EditText(this).apply {
            hint = "Código de 6 letras"; setText(sugerido ?: "")
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Forces capitals and six characters. extraerCodigo still validates the text when
            // Entrar is pressed.
            filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(6))
        }
        val marco = LinearLayout(this).apply {
            setPadding(Ui.dp(this@MainActivity, 24f), Ui.dp(this@MainActivity, 8f),
                Ui.dp(this@MainActivity, 24f), 0)
            addView(campo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        AlertDialog.Builder(this)
            .setTitle("Unirme a una sala")
            .setView(marco)
            .setPositiveButton("Entrar") { _, _ ->
                val cod = Sala.extraerCodigo(campo.text.toString())
                if (cod == null) Toast.makeText(this, "Ese código no es válido",
                    Toast.LENGTH_SHORT).show()
                else entrar(cod)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // Si hay en el portapapeles un enlace de TorriBex, lo ofrecemos.
    private fun mirarPortapapeles() {
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        val clip = cm.primaryClip ?: return
        if (clip.itemCount < 1) return
        // Only the first clip item is read, coerced to text.
        val texto = clip.getItemAt(0)?.coerceToText(this)?.toString() ?: return
        // The text must mention TorriBex, in any case, before a code is extracted, so unrelated
        // clipboard text is ignored.
        if (!texto.contains("TorriBex", ignoreCase = true)) return
        val cod = Sala.extraerCodigo(texto) ?: return
        if (cod == codigoYaOfrecido) return
        codigoYaOfrecido = cod
        AlertDialog.Builder(this)
            .setTitle("¿Entrar en la sala $cod?")
            .setMessage("Has copiado una invitación de TorriBex.")
            .setPositiveButton("Entrar") { _, _ -> entrar(cod) }
            .setNegativeButton("No", null)
            .show()
    }

    private fun abrirSala() {
        startActivity(Intent(this, SalaActivity::class.java))
        // finish drops this screen, so Back from the room doesn't return here.
        finish()
    }
}
