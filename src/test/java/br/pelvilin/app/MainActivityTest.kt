/*
 * Starts MainActivity with Robolectric and checks the result after setup: the view tree, the
 * loaded page, both interfaces and the first billing event sent to the page.
 */
package br.pelvilin.app

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageWithBothInterfacesAndStartsBilling() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = shadowOf(root.getChildAt(0) as WebView)
        assertTrue(root.getChildAt(1) is BubbleView)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("RVBilling"))
        assertNotNull(web.getJavascriptInterface("RVBubble"))
        // "ready" reaches the page only after the billing client's posted setup answer has run, so
        // this shows that start() was called and its queued reply was handled during setup.
        assertTrue(web.lastEvaluatedJavascript.contains("ready"))
        assertEquals(activity.getString(R.string.app_name), activity.title)
    }
}
