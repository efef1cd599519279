/*
 * Shows one room as a full-screen map with a marker per member and a bottom sheet listing them,
 * all fed by a single realtime database listener on salas/<codigo>. Each snapshot replaces
 * miembros, and then actualizarMarcadores, rehacerLista and refrescarTextos rebuild or update the
 * views from it. A 40 ms loop eases the markers toward their latest positions, and a 1 s tick
 * refreshes the texts and the 8-hour countdown. onCreate needs a saved room code; it then
 * connects, starts listening and only afterwards asks for permissions and starts UbicacionService.
 * Every way out (room gone, ceiling reached, removed from members, user leaves) goes through
 * salirLimpio, which the saliendo flag makes run once.
 */
package app.torribex

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/** Pantalla de la sala: mapa con un marcador por cada miembro que se desliza suave y
 *  una hoja inferior con la lista de todos, actualizada en directo. */
class SalaActivity : AppCompatActivity() {

    /**
     * Both style constants are used in construirPantalla: the first when the map loads, the second
     * at most once, from the load-failure listener.
     */
    companion object {
        // Estilos de mapa vectorial. El oscuro es el de siempre;
        // el claro queda de repuesto por si el oscuro no carga.
        private const val ESTILO_OSCURO = "https://tiles.openfreemap.org/styles/dark"
        private const val ESTILO_CLARO  = "https://tiles.openfreemap.org/styles/liberty"
        // Sin noticias del miembro pasado este tiempo se marca como sin señal.
        private const val SIN_SENAL_MS = 10_000L
    }

    /** Marcador animado de un miembro: lat/lng es la posición pintada ahora y
     *  objLat/objLng el destino real al que se va acercando. */
    private class Pinta(
        var lat: Double,
        var lng: Double,
        var objLat: Double,
        var objLng: Double,
        val vista: LinearLayout,
        val etiqueta: TextView,
        val flecha: Flecha
    )

    /**
     * Created in construirPantalla and declared lateinit, so the lifecycle overrides check
     * isInitialized, because onCreate can return before the screen is built.
     */
    private lateinit var mapView: MapView
    /**
     * Null until getMapAsync delivers the map; colocarMarcadores and encuadrarTodos return without
     * doing anything while it is null.
     */
    private var mapa: MapLibreMap? = null
    /**
     * Set on the first load failure so the fallback style is applied at most once and a failing
     * fallback cannot keep retrying.
     */
    private var estiloDeRepuesto = false

    /**
     * Transparent layer stacked above mapView; every marker view is a child of it, positioned only
     * through translationX and translationY from its top-left origin.
     */
    private lateinit var capaMarcadores: FrameLayout
    /**
     * Shows "Conectando…" until the first snapshot with creada, then the member count and
     * countdown, or the listener's error message.
     */
    private lateinit var txtSubtitulo: TextView
    /**
     * Holds one uid-tagged row per member plus 1 dp separators; rehacerLista rebuilds it and
     * refrescarTextos finds rows by tag.
     */
    private lateinit var lista: LinearLayout

    /**
     * Markers keyed by member uid; only members with both coordinates ever get an entry.
     */
    private val pintas = HashMap<String, Pinta>()
    /**
     * Latest member list, replaced whole on every snapshot and read by the list, the markers, the
     * framing and the records dialog.
     */
    private var miembros = listOf<Miembro>()
    /**
     * Room creation time in ms, 0 until a snapshot provides it or when the field is missing; 0
     * turns off both the ceiling check and the countdown.
     */
    private var creada = 0L
    /**
     * Makes the automatic framing happen only on the first snapshot in which someone has a
     * position, or when the map arrives after it; after that, framing happens only through the
     * button.
     */
    private var camaraCentrada = false

    /**
     * Kept together with escucha so onDestroy can detach exactly the listener that was added to
     * this reference.
     */
    private var ref: DatabaseReference? = null
    private var escucha: ValueEventListener? = null
    /**
     * Room code from Sala.salaActual, used for the database path, the top bar, the invitation, the
     * service and leaving.
     */
    private var codigo = ""
    /**
     * Shared guard for avisarYSalir and salirLimpio: once it is true, later snapshots or ticks
     * that hit an exit condition do nothing.
     */
    private var saliendo = false

    /** Bucle de animación: mueve cada marcador hacia su destino real un poco cada frame. (25 cuadros por segundo->1 cada 40 ms)**/
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each tick closes 18% of the remaining gap. A marker 100 m from its target is 82 m away after
     * one tick and about 14 m away after ten ticks (0.82^10 ≈ 0.14, 400 ms), so it slows as it
     * arrives and never overshoots.
     */
    private val animar = object : Runnable {
        override fun run() {
            for (p in pintas.values) {
                p.lat += (p.objLat - p.lat) * 0.18
                p.lng += (p.objLng - p.lng) * 0.18
            }
            // Repositions every frame even without camera movement, because the screen point is
            // projected from the eased lat/lng.
            colocarMarcadores()
            // Re-posts itself indefinitely; onPause removes it and onResume starts it again.
            handler.postDelayed(this, 40)
        }
    }
    /** Un tic por segundo para refrescar marcadores, lista y la cuenta atrás del techo. */
    private val cadaSegundo = object : Runnable {
        override fun run() {
            // refrescarTextos closes the room when the countdown reaches zero, so this tick
            // enforces the 8-hour ceiling between snapshots too.
            refrescarTextos()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered as a property initializer, which meets the rule that result launchers must be
     * registered before the activity starts. Either location grant, or fine location already held
     * when only notifications were asked, is enough to start the service.
     */
    private val permisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            r[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) arrancarServicio()
        else Toast.makeText(this, "Sin permiso de ubicación no puedes compartir tu posición.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin sala guardada no hay nada que hacer: se vuelve al inicio.
        val c = Sala.salaActual(this)
        // Returns right after finish(), so mapView is never created on this path and the lifecycle
        // overrides rely on their isInitialized checks.
        if (c == null) { volverAlInicio(); return }
        codigo = c

        // MapLibre has to be initialised before construirPantalla creates the MapView.
        MapLibre.getInstance(this)
        construirPantalla(savedInstanceState)

        // Atrás no cierra la sala: manda la app al fondo.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })

        // Listening and the permission request both start even when connecting reports an error;
        // the error is only shown as a toast.
        Sala.conectar { err ->
            if (err != null) Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            escucharSala()
            pedirPermisos()
        }
    }

    // ───────────────────────── Pantalla ─────────────────────────

    private fun construirPantalla(estado: Bundle?) {
        // Children are added in drawing order (map, marker layer, top bar, sheet, framing button),
        // so the bar and the sheet cover any markers beneath them.
        val raiz = FrameLayout(this).apply { setBackgroundColor(0xFF151A21.toInt()) }
        // Shorthand that converts dp to pixels through Ui.dp.
        val dp = { n: Float -> Ui.dp(this, n) }

        // El mapa, a pantalla completa.
        mapView = MapView(this).apply { onCreate(estado) }
        raiz.addView(mapView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Encima del mapa, sin tocar los toques para que llegue al mapa de debajo. Los marcadores se colocarán aqui
        capaMarcadores = FrameLayout(this).apply { isClickable = false; isFocusable = false }
        raiz.addView(capaMarcadores, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Barra superior: el código de la sala y la cuenta atrás del techo.
        val barra = Ui.fila(this).apply {
            background = Ui.caja(Ui.FONDO, 18f, this@SalaActivity, Ui.BORDE)
            setPadding(dp(16f), dp(10f), dp(10f), dp(10f))
        }
        val textos = Ui.columna(this)
        textos.addView(Ui.texto(this, codigo, 18f, Ui.TEXTO, true).apply { letterSpacing = 0.12f })
        txtSubtitulo = Ui.texto(this, "Conectando…", 12f, Ui.TENUE)
        textos.addView(txtSubtitulo)
        // Zero width with weight 1 lets the texts take all the width the two buttons leave free.
        barra.addView(textos, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val btnRecords = botonIcono("Récords", false)
        val btnCompartir = botonIcono("Invitar", true)
        barra.addView(btnRecords, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44f)).apply { marginEnd = dp(8f) })
        barra.addView(btnCompartir, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44f)))

        raiz.addView(barra, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP
            setMargins(dp(16f), dp(16f), dp(16f), 0)
        })

        // Hoja inferior con la lista de miembros.
        val hoja = Ui.columna(this).apply {
            background = Ui.caja(Ui.FONDO, 24f, this@SalaActivity, Ui.BORDE)
            setPadding(dp(20f), dp(10f), dp(20f), dp(20f))
        }
        hoja.addView(View(this).apply {
            background = Ui.caja(Ui.BORDE, 2f, this@SalaActivity)
        }, LinearLayout.LayoutParams(dp(40f), dp(4f)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        lista = Ui.columna(this)
        val scroll = ScrollView(this).apply { addView(lista) }
        // The list scrolls inside a fixed 200 dp height, so the sheet keeps the same size for any
        // member count; the map margins and the framing padding are sized around it.
        hoja.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, dp(200f)).apply { topMargin = dp(6f) })
        val btnSalir = Button(this).apply {
            text = "Salir de la sala"
            isAllCaps = false
            textSize = 15f
            setTextColor(Ui.ROJO_SALIR)
            stateListAnimator = null
            background = Ui.caja(Color.TRANSPARENT, 14f, this@SalaActivity, 0xFF5A2A33.toInt())
        }
        hoja.addView(btnSalir, Ui.lp(MATCH_PARENT, dp(48f), dp(8f)))

        raiz.addView(hoja, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })

        val btnEncuadrar = Button(this).apply {
            text = "Ver a todos"
            isAllCaps = false
            textSize = 14f
            setTextColor(Ui.TEXTO)
            stateListAnimator = null
            background = Ui.caja(Ui.FONDO, 22f, this@SalaActivity, Ui.BORDE)
            setPadding(dp(16f), 0, dp(16f), 0)
        }
        raiz.addView(btnEncuadrar, FrameLayout.LayoutParams(WRAP_CONTENT, dp(44f)).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            // The 310 dp bottom margin keeps this button above the bottom sheet.
            setMargins(0, 0, dp(16f), dp(310f))
        })

        setContentView(raiz)

        // El botón de compartir prueba WhatsApp y, si no está, deja elegir cualquier otra app.
        btnCompartir.setOnClickListener { compartir() }
        btnRecords.setOnClickListener { mostrarRecords() }
        btnEncuadrar.setOnClickListener { encuadrarTodos(true) }
        btnSalir.setOnClickListener { confirmarSalida() }

        // Map settings and the style are applied only once the map object exists, which happens
        // asynchronously after onCreate.
        mapView.getMapAsync { m ->
            mapa = m
            m.uiSettings.isLogoEnabled = false
            m.uiSettings.isCompassEnabled = false
            m.uiSettings.isRotateGesturesEnabled = false
            // The 320 dp bottom margin lifts the attribution above the sheet.
            m.uiSettings.setAttributionMargins(dp(16f), 0, 0, dp(320f))
            m.setStyle(Style.Builder().fromUri(ESTILO_OSCURO))
            // Starting camera until encuadrarTodos frames the members.
            m.setCameraPosition(
                CameraPosition.Builder().target(LatLng(37.98, -1.13)).zoom(11.0).build()
            )
            // A snapshot with positions may have come before the map: it is framed now.
            if (camaraCentrada) encuadrarTodos(false)
            // Keeps the markers on their points while the user pans or zooms, between animation
            // ticks.
            m.addOnCameraMoveListener { colocarMarcadores() }
        }
        // Si el oscuro no carga, cambio al de repuesto.
        mapView.addOnDidFailLoadingMapListener {
            if (!estiloDeRepuesto) {
                estiloDeRepuesto = true
                mapa?.setStyle(Style.Builder().fromUri(ESTILO_CLARO))
            }
        }
    }

    /** Botón de una fila con la medida unificada. */
    private fun botonIcono(texto: String, principal: Boolean) = Button(this).apply {
        text = texto
        isAllCaps = false
        textSize = 14f
        stateListAnimator = null
        // Both minimums are cleared so the button is only as wide as its text plus the 14 dp
        // padding on each side.
        minWidth = 0
        minimumWidth = 0
        setPadding(Ui.dp(context, 14f), 0, Ui.dp(context, 14f), 0)
        // The principal variant gets a filled background with dark text; the other gets an
        // outline, with the principal fill colour used for its text.
        if (principal) {
            setTextColor(Ui.FONDO)
            background = Ui.caja(Ui.LIMA, 12f, context)
        } else {
            setTextColor(Ui.LIMA)
            background = Ui.caja(Color.TRANSPARENT, 12f, context, Ui.BORDE)
        }
    }

    // ─────────────────────── Sala en directo ───────────────────────

    private fun escucharSala() {
        // Listens to the whole room node, so a change to any member delivers a full snapshot that
        // is re-read completely.
        val r = Sala.bd.getReference("salas/$codigo")
        ref = r
        escucha = object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) {
                // Every exit below returns before miembros is touched, so a closed room gets no UI
                // refresh.
                if (!s.exists()) { avisarYSalir("La sala ya no existe."); return }
                // A missing creada reads as 0, which skips the ceiling check here and the
                // countdown in refrescarTextos.
                creada = s.child("creada").getValue(Long::class.java) ?: 0L

                // Techo de 8 h: si ya se pasó, se cierra por tu parte.
                if (creada > 0 && Sala.ahora() > creada + Sala.DURACION_MS) {
                    avisarYSalir("La sala ha llegado a las 8 horas y se ha cerrado.")
                    return
                }
                // Te han sacado: se respeta y se suelta el GPS.
                val yo = Sala.uid()
                // Skipped while Sala.uid() is null, so this check never removes a user without a
                // uid.
                if (yo != null && !s.child("miembros").hasChild(yo)) {
                    avisarYSalir("Ya no estás en esta sala."); return
                }

                // rehacerLista leaves every status text empty, so refrescarTextos has to run after
                // it to fill the rows and the marker labels.
                miembros = Sala.leerMiembros(s)
                actualizarMarcadores()
                rehacerLista()
                refrescarTextos()

                // La primera vez que alguien tiene posición, se encuadra a todos.
                if (!camaraCentrada && miembros.any { it.lat != null }) {
                    camaraCentrada = true
                    encuadrarTodos(false)
                }
            }

            override fun onCancelled(e: DatabaseError) {
                // Only the subtitle changes; the next tick overwrites it with the countdown
                // whenever creada is already known.
                txtSubtitulo.text = "Sin conexión: ${e.message}"
            }
        }
        r.addValueEventListener(escucha!!)
    }

    // ──────────────────────── Permisos y servicio ────────────────────────

    private fun pedirPermisos() {
        // Only fine location is checked. When it is missing, both fine and coarse are requested so
        // the user can grant approximate location alone.
        val falta = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
        val pedir = mutableListOf<String>()
        if (falta) {
            pedir += Manifest.permission.ACCESS_FINE_LOCATION
            pedir += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Notifications need a runtime grant only from API 33 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) pedir += Manifest.permission.POST_NOTIFICATIONS

        // With nothing to ask, the service starts at once; otherwise the permisos callback
        // decides.
        if (pedir.isEmpty()) arrancarServicio() else permisos.launch(pedir.toTypedArray())
    }

    private fun arrancarServicio() {
        // The deadline is creation time plus 8 h, for example 29_800_000 when creada is 1_000_000.
        // It is 0 while no snapshot has given creada yet.
        val fin = if (creada > 0) creada + Sala.DURACION_MS else 0L
        UbicacionService.iniciar(this, codigo, fin)
    }

    // ───────────────────────── Marcadores en el mapa ───────────────────────────

    private fun actualizarMarcadores() {
        // Collects the uids that still have a position; any marker whose uid is not in this set at
        // the end is removed.
        val vivos = HashSet<String>()
        for (m in miembros) {
            // A member missing either coordinate is skipped, so an existing marker of theirs is
            // removed below.
            val lat = m.lat ?: continue
            val lng = m.lng ?: continue
            vivos += m.uid

            // Created once per uid; after that only the target changes, and animar eases the drawn
            // position toward it.
            val p = pintas.getOrPut(m.uid) { crearPinta(m, lat, lng) }
            p.objLat = lat
            p.objLng = lng
            p.flecha.color = m.color
            p.flecha.rumbo = m.rumbo
            p.flecha.parado = m.kmh < 3.0            // por debajo de 3 km/h cuenta como parado

            // El borde de la pastilla lleva el color del coche.
            (p.etiqueta.background as? GradientDrawable)?.setStroke(Ui.dp(this, 1f), m.color)
        }
        // Los que se han salido de la sala desaparecen del mapa.
        pintas.keys.filter { it !in vivos }.forEach {
            // The filter has already copied the stale keys into a separate list, so removing
            // entries from pintas here does not modify the collection being walked.
            capaMarcadores.removeView(pintas[it]!!.vista)
            pintas.remove(it)
        }
        // Fills the texts of newly created markers immediately instead of leaving them blank until
        // the next tick.
        refrescarTextos()
    }

    /**
     * Builds a label above an arrow and adds it to the marker layer. Drawn and target positions
     * start at the same point, so a new marker appears in place instead of sliding in.
     */
    private fun crearPinta(m: Miembro, lat: Double, lng: Double): Pinta {
        val dp = { n: Float -> Ui.dp(this, n) }
        // columna: pastilla con el nombre + flecha pintada
        val vista = Ui.columna(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val etiqueta = Ui.texto(
            this,
            m.nick, 13f, Ui.TEXTO, true
        ).apply {
            // The 999 radius rounds the ends completely into a pill; actualizarMarcadores
            // refreshes its stroke colour on every snapshot.
            background = Ui.caja(Ui.FONDO, 999f, this@SalaActivity, m.color)
            setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
            maxLines = 1
        }
        val flecha = Flecha(this)
        vista.addView(etiqueta, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        vista.addView(flecha, LinearLayout.LayoutParams(dp(26f), dp(26f)).apply {
            topMargin = dp(6f)
        })
        capaMarcadores.addView(vista, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        return Pinta(lat, lng, lat, lng, vista, etiqueta, flecha)
    }

    /** Pasa las coordenadas geográficas a píxeles y mueve cada marcador. El centro de la flecha queda sobre el punto del coche. */
    private fun colocarMarcadores() {
        val m = mapa ?: return
        for (p in pintas.values) {
            val pt = m.projection.toScreenLocation(LatLng(p.lat, p.lng))
            val v = p.vista
            if (v.width == 0) continue // aún no medida: se colocará en un tic posterior de la animación
            // Example: with a 26 px arrow and an 80 px view, puntaY is 13 and translationY is pt.y
            // − 67. The point then sits 13 px above the view's bottom edge, which is the arrow's
            // centre because the arrow is the last child. translationX centres the view
            // horizontally.
            val puntaY = p.flecha.height / 2f
            v.translationX = pt.x - v.width / 2f
            v.translationY = pt.y - (v.height - puntaY)
        }
    }

    private fun encuadrarTodos(animado: Boolean) {
        val m = mapa ?: return
        // Only members with both coordinates count toward the framing.
        val puntos = miembros.filter { it.lat != null && it.lng != null }
            .map { LatLng(it.lat!!, it.lng!!) }
        if (puntos.isEmpty()) {
            Toast.makeText(this, "Todavía nadie tiene posición.", Toast.LENGTH_SHORT).show()
            return
        }
        // Margen abajo amplio para que los coches no queden tras la hoja.
        val abajo = Ui.dp(this, 360f)
        val margen = Ui.dp(this, 70f)
        val arriba = Ui.dp(this, 140f)  // deja sitio a la barra superior y a la etiqueta del de arriba
        // A single point cannot define bounds, so it is centred at zoom 15 instead.
        val upd = when (puntos.size) {
            1 -> CameraUpdateFactory.newLatLngZoom(puntos[0], 15.0)
            else -> {
                val bb = LatLngBounds.Builder()
                puntos.forEach { bb.include(it) }
                // The padding order is left, top, right, bottom; the wide bottom value keeps the
                // points clear of the sheet.
                CameraUpdateFactory.newLatLngBounds(bb.build(), margen, arriba, margen, abajo)
            }
        }
        // Button taps animate over 800 ms, while the automatic first framing jumps immediately.
        if (animado) m.animateCamera(upd, 800) else m.moveCamera(upd)
    }

    // ─────────────────────────── Lista de miembros ─────────────────────────────

    private fun rehacerLista() {
        // Rebuilt from scratch on every snapshot, so the row views never outlive a member.
        lista.removeAllViews()
        val yo = Sala.uid()
        val miPos = miembros.firstOrNull { it.uid == yo }
        // false sorts before true, so your own row comes first and the rest follow by nick,
        // ignoring case.
        val orden = miembros.sortedWith(compareBy({ it.uid != yo }, { it.nick.lowercase() }))

        orden.forEachIndexed { i, m ->
            val f = Ui.fila(this).apply { tag = m.uid }
            f.addView(Ui.punto(this, m.color, 12f))
            val dist = when {
                m.uid == yo -> " (tú)"
                // No distance is shown when either position is unknown, including when you are not
                // in miembros at all.
                miPos?.lat == null || m.lat == null -> ""
                else -> {
                    val r = FloatArray(1)
                    // The distance in metres lands in r[0]. Example: 850 gives " · a 850 m", and
                    // 2345 gives " · a 2,3 km" with a comma because of the Spanish locale.
                    Location.distanceBetween(miPos!!.lat!!, miPos.lng!!, m.lat!!, m.lng!!, r)
                    if (r[0] < 1000) " · a ${r[0].toInt()} m"
                    else " · a ${"%.1f".format(Locale("es", "ES"), r[0] / 1000f)} km"
                }
            }
            f.addView(Ui.texto(this, "${m.nick}$dist", 15f, Ui.TEXTO, true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(this@SalaActivity, 12f)
                }
            })
            // Estado a la derecha, en grande; refrescarTextos lo rellena y lo achica cuando no hay señal.
            f.addView(Ui.texto(this, "", 17f, Ui.TEXTO, true).apply { gravity = Gravity.END })
            // Child order in the row is dot, name, status; refrescarTextos depends on the status
            // being index 2.
            lista.addView(f, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46f)))

            // Separators go only between rows. As plain Views they fail the LinearLayout cast in
            // refrescarTextos and are skipped.
            if (i < orden.size - 1) {
                lista.addView(View(this).apply { setBackgroundColor(0xFF1E232B.toInt()) },
                    LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 1f)))
            }
        }
    }

    /** Refresco de cada segundo: subtítulo, etiquetas del mapa y estado de cada fila de la lista. */
    private fun refrescarTextos() {
        val ahora = Sala.ahora()
        if (creada > 0) {
            // Example: a room created 7 h 59 min 30 s ago gives falta = 30_000. At 0 or below, the
            // room closes from here even without a new snapshot.
            val falta = creada + Sala.DURACION_MS - ahora
            txtSubtitulo.text = "${miembros.size} / ${Sala.MAX_PERSONAS} · se cierra en ${Ui.cuentaAtras(falta)}"
            // The return stops the row updates once leaving has begun.
            if (falta <= 0) { avisarYSalir("La sala ha llegado a las 8 horas y se ha cerrado."); return }
        }
        for (m in miembros) {
            // Example: a last report 12 s ago exceeds SIN_SENAL_MS, so the member counts as
            // dormido; t == 0 means they never reported.
            val dormido = m.t == 0L || ahora - m.t > SIN_SENAL_MS
            val vel = m.kmh.toInt()
            // t == 0 is tested first, so a member who never reported shows "esperando GPS" instead
            // of an elapsed time.
            val texto = when {
                m.t == 0L -> "esperando GPS"
                dormido -> Ui.hace(ahora - m.t)
                else -> "$vel km/h"
            }
            // Etiqueta del mapa y fila de la lista a la vez.
            pintas[m.uid]?.let { p ->
                p.etiqueta.text = "${m.nick} · $texto"
                p.etiqueta.setTextColor(if (dormido) Ui.TENUE else Ui.TEXTO)
                p.flecha.sinSenal = dormido && m.t != 0L      // tenue, no blanco
            }
            // Linear search through the list children for each member, matching on the uid tag.
            for (i in 0 until lista.childCount) {
                val fila = lista.getChildAt(i) as? LinearLayout ?: continue
                if (fila.tag != m.uid) continue
                (fila.getChildAt(2) as? TextView)?.apply {
                    this.text = texto
                    setTextColor(if (dormido) Ui.TENUE else Ui.TEXTO)
                    textSize = if (dormido) 13f else 17f
                }
            }
        }
    }

    // ─────────────────────────────── Compartir ────────────────────────────────

    private fun compartir() {
        val nick = Sala.nickGuardado(this)
        val mensaje = Sala.mensajeInvitacion(nick, codigo)
        // base carries no package, so it can still feed the chooser; the direct attempt works on a
        // copy of it.
        val base = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, mensaje)
        }
        // startActivity throws ActivityNotFoundException when no installed app accepts the
        // package-restricted intent.
        try {
            // Intento directo a WhatsApp.
            startActivity(Intent(base).setPackage("com.whatsapp"))
        } catch (e: ActivityNotFoundException) {
            // Sin WhatsApp, selector con cualquier otra app.
            startActivity(Intent.createChooser(base, "Invitar a la sala"))
        }
    }

    // ───────────────────────────── Récords ────────────────────────────────

    /** El récord de velocidad de cada miembro en esta sala, de mayor a menor. */
    private fun mostrarRecords() {
        val dp = { n: Float -> Ui.dp(this, n) }
        val hora = SimpleDateFormat("HH:mm", Locale("es", "ES"))
        val caja = Ui.columna(this).apply { setPadding(dp(24f), dp(8f), dp(24f), dp(8f)) }

        // Descending order puts the zero records last, so skipping them keeps the ranks 1, 2, 3
        // contiguous.
        val orden = miembros.sortedByDescending { it.maxKmh }
        // Also true for an empty member list, which then shows only the placeholder and the
        // footnote.
        if (orden.all { it.maxKmh <= 0.0 }) {
            caja.addView(Ui.texto(this, "Todavía no hay récords. ¡A rodar!", 15f, Ui.TENUE))
        }
        orden.forEachIndexed { i, m ->
            if (m.maxKmh <= 0.0) return@forEachIndexed
            val f = Ui.fila(this)
            f.addView(Ui.texto(this, "${i + 1}", 14f, Ui.TENUE).also {
                it.layoutParams = LinearLayout.LayoutParams(dp(22f), WRAP_CONTENT)
            })
            f.addView(Ui.punto(this, m.color, 12f))
            val col = Ui.columna(this)
            col.addView(Ui.texto(this, m.nick, 15f, Ui.TEXTO, true))
            if (m.maxT > 0) {
                // Se descuenta el desfase con el reloj del servidor para mostrar la hora local.
                col.addView(Ui.texto(this, "a las ${hora.format(Date(m.maxT - Sala.desfase))}", 12f, Ui.TENUE))
            }
            f.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12f) })
            // toInt truncates, so 92.9 shows as 92 km/h; the leader (i == 0) gets the highlight
            // colour.
            f.addView(Ui.texto(this, "${m.maxKmh.toInt()} km/h", 18f,
                if (i == 0) Ui.LIMA else Ui.TEXTO, true))
            caja.addView(f, LinearLayout.LayoutParams(MATCH_PARENT, dp(56f)))
        }
        caja.addView(
            Ui.texto(
                this,
                "Los picos falsos del GPS se descartan.",
                12f,
                Ui.TENUE
            ), Ui.lp(MATCH_PARENT, WRAP_CONTENT, dp(8f))
        )

        AlertDialog.Builder(this)
            .setTitle("Récords de la sala")
            .setView(caja)
            .setPositiveButton("Cerrar", null)
            .show()
    }

    // ───────────────────────────── Salir ────────────────────────────────

    private fun confirmarSalida() {
        AlertDialog.Builder(this)
            .setTitle("¿Salir de la sala?")
            .setMessage("Dejarás de compartir tu ubicación con el grupo.")
            .setPositiveButton("Salir") { _, _ -> Sala.salir(codigo); salirLimpio() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Cierra por tu parte y lleva al inicio. */
    private fun avisarYSalir(motivo: String) {
        // The toast is skipped too once leaving has started, so repeated triggers from snapshots
        // and ticks show a single message.
        if (saliendo) return
        Toast.makeText(this, motivo, Toast.LENGTH_LONG).show()
        salirLimpio()
    }

    private fun salirLimpio() {
        if (saliendo) return
        // Set before the steps below, so any reentrant call returns at once.
        saliendo = true
        UbicacionService.parar(this)
        // Clearing the saved room makes a later onCreate go straight back to the start screen.
        Sala.guardarSala(this, null)
        volverAlInicio()
    }

    private fun volverAlInicio() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() takes this activity off the back stack, so going back from MainActivity does
        // not return to the room.
        finish()
    }

    // ────────────────────────── Ciclo de vida ────────────────────────────

    override fun onStart() { super.onStart(); if (::mapView.isInitialized) mapView.onStart() }
    override fun onResume() {
        super.onResume(); if (::mapView.isInitialized) mapView.onResume()
        // Posted on every resume and removed on every pause, so neither loop runs twice at the
        // same time.
        handler.post(animar)      // 25 cuadros por segundo de desplazamiento suave
        handler.post(cadaSegundo) // tic por segundo para textos y cuenta atrás
    }
    override fun onPause() {
        handler.removeCallbacks(animar); handler.removeCallbacks(cadaSegundo)
        if (::mapView.isInitialized) mapView.onPause()
        super.onPause()
    }
    override fun onStop() { if (::mapView.isInitialized) mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); if (::mapView.isInitialized) mapView.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::mapView.isInitialized) mapView.onSaveInstanceState(outState)
    }
    override fun onDestroy() {
        // Detaches the room listener so snapshots stop arriving at a destroyed activity.
        escucha?.let { ref?.removeEventListener(it) }
        // A null token removes every pending callback and message, including both loops.
        handler.removeCallbacksAndMessages(null)
        if (::mapView.isInitialized) mapView.onDestroy()
        super.onDestroy()
    }
}
