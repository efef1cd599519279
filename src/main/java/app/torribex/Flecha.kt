/*
 * Draws a circular map marker in the chosen color, or gray when sinSenal is set, with a dark
 * outline and one dark icon. The icon is a "!" without signal, a square when stopped, or otherwise
 * an arrow turned by rumbo. Every setter calls invalidate, so any change redraws at once. All
 * sizes are fractions of the width, so the marker scales with the view.
 */
package app.torribex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// Punto del mapa: una flecha que gira según el rumbo. En gris con un "!" si perdió la señal.
class Flecha(ctx: Context) : View(ctx) {

    var rumbo: Float = 0f
        set(v) { field = v; invalidate() }
    var sinSenal: Boolean = false
        set(v) { field = v; invalidate() }
    var color: Int = Ui.LIMA
        set(v) { field = v; invalidate() }
    var parado: Boolean = true   // true = cuadrado en lugar de flecha
        set(v) { field = v; invalidate() }

    private val relleno = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Ui.FONDO
    }
    private val icono = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.FONDO }
    private val camino = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val cx = w / 2f; val cy = height / 2f
        // The radius keeps a 6% margin so the 11% stroke, half of which falls outside the circle,
        // stays inside the view. For example, w=100 gives r=44 and a stroke of 11, so the outer
        // edge reaches 49.5 of the 50 available.
        val r = w / 2f - w * 0.06f
        borde.strokeWidth = w * 0.11f
        relleno.color = if (sinSenal) Ui.GRIS else color
        canvas.drawCircle(cx, cy, r, relleno)
        canvas.drawCircle(cx, cy, r, borde)
        // No signal takes precedence, so a stopped marker without signal shows "!" and not the
        // square.
        if (sinSenal) {
            icono.strokeWidth = w * 0.10f
            canvas.drawLine(cx, cy - r * 0.45f, cx, cy + r * 0.10f, icono)
            canvas.drawCircle(cx, cy + r * 0.38f, w * 0.05f, icono)
        } else if (parado) {
            val s = r * 0.38f
            canvas.drawRect(cx - s, cy - s, cx + s, cy + s, icono)
        } else {
            // The canvas turns clockwise by rumbo degrees around the center, so 0 points up. save
            // and restore keep the turn from affecting later drawing.
            canvas.save(); canvas.rotate(rumbo, cx, cy)
            camino.reset()
            camino.moveTo(cx, cy - r * 0.60f)
            camino.lineTo(cx + r * 0.42f, cy + r * 0.42f)
            camino.lineTo(cx, cy + r * 0.18f)
            camino.lineTo(cx - r * 0.42f, cy + r * 0.42f)
            camino.close()
            canvas.drawPath(camino, icono)
            canvas.restore()
        }
    }
}
