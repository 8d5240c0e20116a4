/*
 * Starts the real MainActivity and takes the bubble and the page's RVBubble bridge straight from
 * its view tree. Each test feeds values through the bridge, draws the bubble into a bitmap, and
 * reads back the circles, text and paints it recorded on the shadow canvas. The Choreographer is
 * paused, so pulse frames run only when advance() moves the main looper's clock.
 */
package br.pelvilin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowChoreographer

/** The bubble that MainActivity shows, fed through the page's RVBubble interface. */
@RunWith(RobolectricTestRunner::class)
class BubbleViewTest {

    private lateinit var bubble: BubbleView
    private lateinit var page: MainActivity.BubbleBridge

    @Before
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's content holds one FrameLayout, with the WebView at child 0 and the bubble
        // at child 1, in the order onCreate adds them.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        bubble = root.getChildAt(1) as BubbleView
        page = shadowOf(root.getChildAt(0) as WebView).getJavascriptInterface("RVBubble") as MainActivity.BubbleBridge
        // Paused after setup, so the first layout has already run and the bubble has a non-zero
        // size for draw().
        ShadowChoreographer.setPaused(true)
    }

    private fun draw(): ShadowCanvas {
        // A fresh canvas on each call, so its history holds exactly one frame.
        val canvas = Canvas(Bitmap.createBitmap(bubble.width, bubble.height, Bitmap.Config.ARGB_8888))
        bubble.draw(canvas)
        return shadowOf(canvas)
    }

    /** Steps the pulse along, 100 ms at a time. */
    private fun advance(steps: Int) = repeat(steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun color(hex: String) = Color.parseColor(hex)

    @Test
    fun showsTheLastNumberInTheFillOfItsColour() {
        val fills = mapOf(
            "red" to "#C8303C", "black" to "#1A2029", "green" to "#1F9D5A", "other" to "#4A5A70", "azul" to "#101A25",
        )
        fills.forEach { (name, hex) ->
            page.update("17", name, "ok")
            val canvas = draw()
            // Circle 1 is the fill, and text event 0 is the label.
            assertEquals(name, color(hex), canvas.getDrawnCircle(1).paint.color)
            assertEquals("17", canvas.getDrawnTextEvent(0).text)
        }
        assertEquals("Último número 17. Toque para registrar.", bubble.contentDescription)
    }

    @Test
    fun showsRvWithoutANumber() {
        // An empty label draws "RV", and the description leaves out the number.
        page.update("", "none", "ok")
        assertEquals("RV", draw().getDrawnTextEvent(0).text)
        assertEquals("PelviLin: registrar giro", bubble.contentDescription)
    }

    @Test
    fun labelsOfThreeCharactersOnUseSmallerText() {
        page.update("36", "red", "ok")
        // A label of two characters is drawn at 20 and one of three at 15, so "100" still fits the
        // circle.
        assertEquals(20f, draw().getDrawnTextEvent(0).paint.textSize, 0f)
        page.update("100", "red", "ok")
        assertEquals(15f, draw().getDrawnTextEvent(0).paint.textSize, 0f)
    }

    @Test
    fun ringShowsTheLevelAndPulsesAtAtingido() {
        mapOf("ok" to "#38E889", "aviso" to "#F6BF4F").forEach { (level, hex) ->
            page.update("5", "red", level)
            val canvas = draw()
            // Without the pulse, three circles are drawn, and circle 2 is the fully opaque ring.
            assertEquals(level, 3, canvas.circlePaintHistoryCount)
            assertEquals(level, color(hex), canvas.getDrawnCircle(2).paint.color)
            assertEquals(level, 255, canvas.getDrawnCircle(2).paint.alpha)
        }
        page.update("5", "red", "atingido")
        var last = 0
        repeat(5) {
            advance(1)
            val canvas = draw()
            // At "atingido" a glow circle comes before the ring, so four circles are drawn and the
            // ring moves to index 3.
            assertEquals(4, canvas.circlePaintHistoryCount)
            val glow = canvas.getDrawnCircle(2).paint
            val ring = canvas.getDrawnCircle(3).paint
            assertEquals(color("#F05C67"), glow.color)
            assertEquals(color("#F05C67"), ring.color)
            // Over five 100 ms steps the glow alpha strictly rises and stays within 37 to 150.
            assertTrue("${glow.alpha} after $last", glow.alpha > last && glow.alpha in 37..150)
            // The ring alpha follows the glow: glow 150 gives 90 + 165 = 255, and glow 75 gives
            // about 172.
            assertEquals(90 + 165 * glow.alpha / 150f, ring.alpha.toFloat(), 2f)
            last = glow.alpha
        }
    }

    @Test
    fun repeatedAtingidoKeepsTheRunningPulse() {
        page.update("5", "red", "atingido")
        advance(3)
        val alpha = draw().getDrawnCircle(2).paint.alpha
        page.update("8", "black", "atingido")
        // A second "atingido" with a new label and colour must not restart the pulse, so the glow
        // alpha stays where it was.
        assertEquals(alpha, draw().getDrawnCircle(2).paint.alpha)
    }

    @Test
    fun pulseStopsWhenTheLevelLeavesAtingidoOrTheViewLeavesTheWindow() {
        page.update("5", "red", "atingido")
        advance(1)
        page.update("5", "red", "aviso")
        // Drawing clears the dirty flag, so the check below shows that no later frame invalidated
        // the bubble once the level changed.
        draw()
        advance(2)
        assertFalse(bubble.isDirty)

        page.update("5", "red", "atingido")
        advance(1)
        (bubble.parent as ViewGroup).removeView(bubble)
        advance(2)
        // Once the bubble is detached, time passing no longer moves the pulse, and the next draw
        // shows the glow at 150.
        assertEquals(150, draw().getDrawnCircle(2).paint.alpha)
    }
}
