/*
 * Draws a round floating badge: a drop shadow, a body filled from a colour key, a ring tinted by a
 * level key, and a label centred in white. update stores the three values and requests a redraw.
 * When the level changes to "atingido", an endless animator drives the pulse factor that fades the
 * glow and ring in and out. Moving to another level or detaching from the window cancels the
 * animator and resets pulse to 1. onDraw derives every radius from the smaller side, so the badge
 * stays circular in a non-square view.
 */
package br.pelvilin.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.min

/**
 * Bolha flutuante: circulo com sombra, preenchido pela cor do ultimo
 * numero, ring colorido pelo nivel (com brilho pulsante no modo
 * atingido) e o numero em branco no centro.
 */
class BubbleView(context: Context) : View(context) {

    /**
     * Converts dp sizes to pixels; at density 2 the ring stroke is 8 px and the glow stroke 16 px.
     */
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f * density
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f * density
    }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 0, 0, 0)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    private var label = ""
    private var color = "none"
    private var level = "ok"
    /**
     * Multiplies the glow and ring alpha; it is 1 except while the pulse animator runs, when it
     * sweeps between 0.25 and 1.
     */
    private var pulse = 1f
    private var animator: ValueAnimator? = null

    fun update(label: String, color: String, level: String) {
        this.label = label
        this.color = color
        // The animator is touched only on a real level change, so repeated updates with "atingido"
        // do not restart the pulse mid-cycle.
        if (level != this.level) {
            this.level = level
            if (level == "atingido") startPulse() else stopPulse()
        }
        // An empty label gets a generic prompt for accessibility services instead of announcing an
        // empty number.
        contentDescription = if (label.isEmpty()) {
            "PelviLin: registrar giro"
        } else {
            "Último número $label. Toque para registrar."
        }
        invalidate()
    }

    private fun startPulse() {
        // Cancels any running animator first so two animators never drive pulse at once.
        stopPulse()
        animator = ValueAnimator.ofFloat(0.25f, 1f).apply {
            duration = 650
            // REVERSE with INFINITE makes pulse rise from 0.25 to 1 and fall back, one full cycle
            // every 1300 ms, until stopPulse cancels it.
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                pulse = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopPulse() {
        animator?.cancel()
        animator = null
        pulse = 1f
    }

    /**
     * Without this the infinite animator would keep invalidating a view that is no longer shown.
     */
    override fun onDetachedFromWindow() {
        stopPulse()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // For a 120×100 px view at density 2, outer is 50 and body is 50 − 12 = 38 px.
        val outer = min(width, height) / 2f
        // raio do corpo, deixando margem para a sombra e o brilho
        val body = outer - 6 * density

        // The shadow is 2 dp larger than the body and 2 dp lower, so it shows mostly below the
        // circle.
        canvas.drawCircle(cx, cy + 2 * density, body + 2 * density, shadow)

        fill.color = when (color) {
            "red" -> Color.parseColor("#C8303C")
            "black" -> Color.parseColor("#1A2029")
            "green" -> Color.parseColor("#1F9D5A")
            "other" -> Color.parseColor("#4A5A70")
            else -> Color.parseColor("#101A25")
        }
        canvas.drawCircle(cx, cy, body, fill)

        val ringColor = when (level) {
            "atingido" -> Color.parseColor("#F05C67")
            "aviso" -> Color.parseColor("#F6BF4F")
            else -> Color.parseColor("#38E889")
        }
        if (level == "atingido") {
            // brilho pulsante na cor do ring
            glow.color = ringColor
            // Glow alpha runs from 37 at pulse 0.25 to 150 at pulse 1.
            glow.alpha = (150 * pulse).toInt()
            canvas.drawCircle(cx, cy, body + 1 * density, glow)
        }
        ring.color = ringColor
        // While pulsing, the ring alpha runs from 131 at pulse 0.25 to 255 at pulse 1; other
        // levels stay fully opaque.
        ring.alpha = if (level == "atingido") (90 + 165 * pulse).toInt() else 255
        canvas.drawCircle(cx, cy, body - 1 * density, ring)

        val str = label.ifEmpty { "RV" }
        // Labels of three or more characters use 15 dp text so they fit inside the circle; shorter
        // ones use 20 dp.
        text.textSize = (if (str.length >= 3) 15f else 20f) * density
        // ascent is negative and descent positive, so this shift puts the middle of the glyph box
        // on cy.
        val baseline = cy - (text.descent() + text.ascent()) / 2f
        canvas.drawText(str, cx, baseline, text)
    }
}
