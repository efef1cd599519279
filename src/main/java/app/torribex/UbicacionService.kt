/*
 * Runs as a foreground service that keeps writing the phone's location into its member node of the
 * active room. onStartCommand takes the room from the intent or from the saved preference. It
 * resets the per-room stats when the room changes, shows the ongoing notification, and restarts
 * one-second GPS updates and the expiry check. Each fix goes to subir, which merges the pos
 * children and, only for a reliable new top speed, the max children. The location callback and the
 * handler both run on the main looper, so the mutable fields are only touched on that thread.
 */
package app.torribex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.database.ServerValue

/**
 * Comparte la ubicación aunque la app esté cerrada. Es un "servicio en primer plano" con una
 * notificación permanente.
 */
class UbicacionService : Service() {

    private val cliente: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    private val handler = Handler(Looper.getMainLooper())

    private var sala: String? = null
    /**
     * Server-time instant in ms at which the room closes. At 0 the expiry check never stops the
     * service.
     */
    private var fin: Long = 0
    /**
     * Top speed in this room. It is reset when the room changes and then raised to the one stored
     * in the database, so a restart never writes a lower one over it.
     */
    private var maxKmh = 0.0
    private var anterior: Location? = null
    private var anteriorKmh = 0.0

    private val callback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            r.lastLocation?.let { subir(it) }
        }
    }

    // Cada 30 s comprueba si la sala se ha cerrado por límite de tiempo y se detiene.
    private val vigilaFin = object : Runnable {
        override fun run() {
            // Compares against Sala.ahora(), the server-corrected clock. Clearing the saved room
            // means a sticky restart finds no room and stops at once.
            if (fin > 0 && Sala.ahora() > fin) { Sala.guardarSala(this@UbicacionService, null); stopSelf(); return }
            handler.postDelayed(this, 30_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a sticky restart the intent is null, so the room comes from preferences and fin
        // keeps its current value.
        val nueva = intent?.getStringExtra(EXTRA_SALA) ?: Sala.salaActual(this)
        if (nueva == null) { stopSelf(); return START_NOT_STICKY }
        fin = intent?.getLongExtra(EXTRA_FIN, 0L) ?: fin
        // Re-sending the same room keeps the recorded top speed and the previous sample.
        if (nueva != sala) {
            maxKmh = 0.0; anterior = null
            Sala.uid()?.let { yo -> Sala.bd.getReference("salas/$nueva/miembros/$yo/max/kmh").get()
                .addOnSuccessListener { maxKmh = maxOf(maxKmh, it.getValue(Double::class.java) ?: 0.0) } }
        }
        sala = nueva

        arrancarPrimerPlano()
        empezarGps()
        // Removing first stops repeated start commands from stacking several 30-second loops.
        handler.removeCallbacks(vigilaFin)
        handler.post(vigilaFin)
        return START_STICKY
    }

    private fun arrancarPrimerPlano() {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Compartiendo ubicación", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Reopens SalaActivity, reusing it if it is already on top. FLAG_IMMUTABLE is needed for
        // pending intents on recent Android versions.
        val abrir = PendingIntent.getActivity(
            this, 0,
            Intent(this, SalaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val noti = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("TorriBex está compartiendo tu ubicación")
            .setContentText("Sala $sala · toca para abrir el mapa")
            .setOngoing(true)
            .setContentIntent(abrir)
            .build()
        // From API 29 the service declares the location foreground type when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_NOTI, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(ID_NOTI, noti)
        }
    }

    private fun empezarGps() {
        // Asks for high-accuracy fixes every 1000 ms and does not wait for an accurate first fix.
        val pet = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(1000L)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // Unregistering first leaves a single active registration of this callback after each
            // start command.
            cliente.removeLocationUpdates(callback)
            cliente.requestLocationUpdates(pet, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Thrown when location permission is missing; the service then stops.
            stopSelf()
        }
    }

    private fun subir(loc: Location) {
        val codigo = sala ?: return
        val yo = Sala.uid() ?: return

        // The speed arrives in m/s. 10 m/s × 3.6 = 36 km/h.
        val kmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        val datos = HashMap<String, Any>()
        datos["pos/lat"] = loc.latitude
        datos["pos/lng"] = loc.longitude
        // Rounds to one decimal: 36.44 → 364.4 → 364 → 36.4.
        datos["pos/kmh"] = Math.round(kmh * 10) / 10.0
        datos["pos/rumbo"] = if (loc.hasBearing()) loc.bearing.toDouble() else 0.0
        datos["pos/t"] = ServerValue.TIMESTAMP  // hora del servidor, la de todos

        // La punta solo sube si la lectura es creíble (ver esLecturaFiable más abajo).
        if (esLecturaFiable(loc, kmh) && kmh > maxKmh) {
            maxKmh = kmh
            datos["max/kmh"] = Math.round(kmh * 10) / 10.0
            datos["max/t"] = ServerValue.TIMESTAMP
        }
        // Saved after the check, so the next call compares against this fix.
        anterior = loc
        anteriorKmh = kmh
        // updateChildren with slash paths merges only these leaves, leaving nick, color and entra
        // untouched.
        Sala.bd.getReference("salas/$codigo/miembros/$yo").updateChildren(datos)
    }

    /**
     * ¿Es de fiar esta lectura para actualizar la punta de velocidad?
     * Evita que un bache, un salto del GPS o un tirón de precisión dejen un récord irreal.
     */
    private fun esLecturaFiable(loc: Location, kmh: Double): Boolean {
        // Rejects fixes without a speed and anything above 320 km/h.
        if (!loc.hasSpeed() || kmh > 320.0) return false
        // Si el GPS declara una precisión floja, ese dato de velocidad no merece ser récord.
        if (loc.hasAccuracy() && loc.accuracy > 25f) return false
        val prev = anterior ?: return false   // la primera muestra de la sesión nunca fija la punta
        // Location.time is the fix time in ms, so dt is in seconds.
        val dt = (loc.time - prev.time) / 1000.0
        if (dt <= 0 || dt > 5.0) return false // muestra vieja o demasiado espaciada para juzgarla
        // Un salto de velocidad físicamente imposible entre muestras consecutivas es un parpadeo.
        return (kotlin.math.abs(kmh - anteriorKmh) / dt) <= 25.0
    }

    override fun onDestroy() {
        cliente.removeLocationUpdates(callback)
        // Cancels the pending expiry check along with anything else queued on the handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SALA = "sala"
        const val EXTRA_FIN = "fin"
        private const val CANAL = "compartiendo"
        private const val ID_NOTI = 7

        fun iniciar(ctx: Context, sala: String, fin: Long) {
            val i = Intent(ctx, UbicacionService::class.java)
                .putExtra(EXTRA_SALA, sala).putExtra(EXTRA_FIN, fin)
            // The started service must call startForeground soon after; onStartCommand does this
            // through arrancarPrimerPlano.
            ctx.startForegroundService(i)
        }

        /**
         * Stopping triggers onDestroy, which ends GPS updates. The saved room in preferences is
         * not cleared here.
         */
        fun parar(ctx: Context) { ctx.stopService(Intent(ctx, UbicacionService::class.java)) }
    }
}
