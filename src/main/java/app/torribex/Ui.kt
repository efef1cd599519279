/*
 * Holds the app's dark color palette and the helpers that build views in code, so screens share
 * the same look without XML layouts. Sizes in dp and sp are turned into pixels through the display
 * metrics. The caja function makes rounded backgrounds that boton and other views use. The hace
 * and cuentaAtras functions format millisecond durations as short Spanish labels.
 */
package app.torribex

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Paleta y componentes de la interfaz construidos en código.
 */
object Ui {
    /**
     * Dark background color; boton also uses it as the text color on the lime main button.
     */
    const val FONDO = 0xFF0E1116.toInt()
    const val SUPERFICIE = 0xFF171B22.toInt()
    const val BORDE = 0xFF2A303A.toInt()
    const val TEXTO = 0xFFF2F4F7.toInt()
    /** Gris secundario de texto. */
    const val TENUE = 0xFF9AA3AF.toInt()

    /**
     * Paleta de colores de acento: lima, azul, naranja, violeta, rosa y verde azulado.
     */
    val COLORES = intArrayOf(0xFFC8FF2E.toInt(), 0xFF3DB8FF.toInt(), 0xFFFF8A3D.toInt(), 0xFFB78CFF.toInt(), 0xFFFF5C7A.toInt(), 0xFF3DE0C0.toInt())

    /** Lima neón (#C8FF2E), usado en el botón principal. */
    const val LIMA = 0xFFC8FF2E.toInt()

    /** Gris azulado. */
    const val GRIS = 0xFF6B7280.toInt()

    /** Rojo de Salir. */
    const val ROJO_SALIR = 0xFFFF8FA3.toInt()

    /**
     * Converts dp to pixels and truncates the result, so 16 dp at density 1.5 becomes 24 px.
     */
    fun dp(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

    fun caja(color: Int, radioDp: Float, ctx: Context, borde: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radioDp).toFloat()
            // The border is always 1 dp wide and is drawn only when a border color is passed.
            if (borde != null) setStroke(dp(ctx, 1f), borde)
        }

    fun texto(ctx: Context, s: String, sp: Float, color: Int = TEXTO, negrita: Boolean = false): TextView =
        TextView(ctx).apply {
            text = s
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            if (negrita) typeface = Typeface.DEFAULT_BOLD
        }

    /** Botón principal (lima a pelo, texto oscuro) o secundario (solo borde). */
    fun boton(ctx: Context, s: String, principal: Boolean): Button = Button(ctx).apply {
        text = s
        isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        typeface = Typeface.DEFAULT_BOLD
        // Clearing the state list animator stops the default elevation change when the button is
        // pressed.
        stateListAnimator = null
        if (principal) {
            setTextColor(FONDO)
            background = caja(LIMA, 16f, ctx)
        } else {
            setTextColor(TEXTO)
            background = caja(Color.TRANSPARENT, 16f, ctx, BORDE)
        }
        // Keeps every button at least 56 dp tall, whatever its text size.
        minHeight = dp(ctx, 56f)
    }

    fun columna(ctx: Context): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    fun fila(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** Punto de estado redondo. */
    fun punto(ctx: Context, color: Int, tamDp: Float): View = View(ctx).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        // The size is given as LinearLayout params, so the dot is meant to sit inside a fila or
        // columna.
        layoutParams = LinearLayout.LayoutParams(dp(ctx, tamDp), dp(ctx, tamDp))
    }

    /**
     * The top margin is in pixels, so callers convert dp values with dp first.
     */
    fun lp(ancho: Int, alto: Int, arriba: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ancho, alto).apply { topMargin = arriba }

    /** "hace X s / min / h" a partir de una duración en ms. */
    fun hace(ms: Long): String {
        // Negative durations are clamped to zero and show as "hace 0 s"; for example, 125000 ms
        // becomes 125 s and shows as "hace 2 min".
        val s = (ms / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "hace $s s"
            s < 3600 -> "hace ${s / 60} min"
            else -> "hace ${s / 3600} h"
        }
    }

    /** Horas y minutos restantes a partir de una duración en ms. */
    fun cuentaAtras(ms: Long): String {
        // Whole minutes are truncated, so 5430000 ms gives 90 min and shows as "1 h 30 min", while
        // 59999 ms shows as "0 h 0 min".
        val m = (ms / 60000).coerceAtLeast(0)
        return "${m / 60} h ${m % 60} min"
    }
}
