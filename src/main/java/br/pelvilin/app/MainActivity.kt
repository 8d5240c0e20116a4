/*
 * Builds the screen in code: a full-size WebView that loads the bundled page, with a 64 dp
 * BubbleView pinned to its bottom end corner inside one FrameLayout. Both JavaScript interfaces
 * are added before loadUrl, so the page can reach them from its first script. Billing is started
 * only after the page has started loading, and it is ended in onDestroy.
 */
package br.pelvilin.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams.MATCH_PARENT

/**
 * A pagina (assets/index.html) numa WebView, com a bolha flutuando no canto. A pagina fala com o
 * Kotlin pelas interfaces RVBilling e RVBubble.
 */
class MainActivity : Activity() {

    lateinit var billing: PlayBilling

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Created before the interfaces because RVBilling is an inner Bridge of this instance, and
        // onDestroy relies on onCreate having set it.
        billing = PlayBilling(this, web)
        val bubble = BubbleView(this)
        web.addJavascriptInterface(billing.Bridge(), "RVBilling")
        web.addJavascriptInterface(BubbleBridge(bubble), "RVBubble")

        // 64 dp in pixels, truncated: density 2.0 gives 128, and density 1.5 gives 96.
        val size = (64 * resources.displayMetrics.density).toInt()
        setContentView(FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(bubble, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END))
        })
        web.loadUrl("file:///android_asset/index.html")
        billing.start()
    }

    override fun onDestroy() {
        billing.end()
        super.onDestroy()
    }

    /**
     * Passes the page's three strings to the bubble unchanged and posts the call, so several quick
     * updates are applied in order.
     */
    inner class BubbleBridge(private val bubble: BubbleView) {
        // Interface methods run off the UI thread.
        @JavascriptInterface
        fun update(label: String, color: String, level: String) =
            runOnUiThread { bubble.update(label, color, level) }
    }
}
