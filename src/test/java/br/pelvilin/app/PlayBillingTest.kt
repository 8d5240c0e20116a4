/*
 * Drives PlayBilling through the page's RVBilling bridge and through its purchase listener,
 * against the BillingClient under stubs. The activity is only created, so replies the client posts
 * to the main looper wait until idle(). Each test then checks the last event pushed to the page,
 * or the price() and owned() strings.
 */
package br.pelvilin.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The subscription, from the page's RVBilling interface through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {

    private val bought = Purchase("t1", listOf(PlayBilling.PRODUCT_ID), Purchase.PurchaseState.PURCHASED)
    private val waiting = Purchase("t2", listOf(PlayBilling.PRODUCT_ID), Purchase.PurchaseState.PENDING)
    /**
     * The JSON array that owned() is expected to return when only the purchase "bought" is held.
     */
    private val ownedT1 = """[{"token":"t1","product":"rv_pro_mensal"}]"""

    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var web: ShadowWebView
    private lateinit var page: PlayBilling.Bridge

    @Before
    fun start() {
        // The store list and the last flow live in the companion object and persist across tests,
        // so both are reset before each one.
        BillingClient.purchases.clear()
        BillingClient.launched = null
        // create() alone runs onCreate, which calls billing.start(), while the setup answer stays
        // queued until idle().
        activity = Robolectric.buildActivity(MainActivity::class.java).create()
        val root = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        web = shadowOf(root.getChildAt(0) as WebView)
        page = web.getJavascriptInterface("RVBilling") as PlayBilling.Bridge
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The JSON string that the page's window.__rvBilling last received. */
    private fun event() = JSONTokener(web.lastEvaluatedJavascript.substringAfter("__rvBilling(").dropLast(1)).nextValue()

    @Test
    fun priceReachesThePageWhenReady() {
        idle()
        assertEquals("""{"type":"ready"}""", event())
        assertEquals("R$ 19,90/mês", page.price())
    }

    @Test
    fun buyBeforeTheProductIsKnownSendsTheError() {
        // Product details have not arrived yet, so the price is empty and buy() reports an error
        // at once without launching a flow.
        assertEquals("", page.price())
        page.buy("ana@exemplo.com")
        val error = """{"type":"error","message":"Assinatura indisponível no momento. Tente mais tarde."}"""
        assertEquals(error, event())
        assertEquals(null, BillingClient.launched)
    }

    @Test
    fun buyOpensTheOfferTiedToTheHashedEmail() {
        idle()
        // Both spellings of the email must give this same hash, so the email is trimmed and
        // lower-cased before hashing.
        val hash = "840d9902bc6853e59cd9585cd0ecb3eecb909fa62434c2a20babc05db3317e23"
        listOf("ana@exemplo.com", " Ana@Exemplo.COM ").forEach { email ->
            page.buy(email)
            val flow = BillingClient.launched!!
            assertEquals(hash, flow.obfuscatedAccountId)
            assertEquals("rv_pro_mensal-oferta", flow.productDetailsParamsList.single().offerToken)
            // The client ends every flow as USER_CANCELED, which the page receives as "cancelled".
            idle()
            assertEquals("""{"type":"cancelled"}""", event())
        }
    }

    @Test
    fun purchaseResultsReachThePage() {
        idle()
        val billing = activity.get().billing
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(bought))
        assertEquals("""{"type":"purchased","token":"t1","product":"rv_pro_mensal"}""", event())
        assertEquals(ownedT1, page.owned())
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(waiting))
        assertEquals("""{"type":"pending"}""", event())
        // An unknown code passes its debug message to the page as the error text.
        billing.onPurchasesUpdated(BillingResult(6, "Erro do Play"), null)
        assertEquals("""{"type":"error","message":"Erro do Play"}""", event())
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals("""{"type":"owned"}""", event())
        // Once the queued replies run, owned() matches the store, which holds no purchase in this
        // test.
        idle()
        assertEquals("[]", page.owned())
    }

    @Test
    fun ownedListsPurchasedSubscriptionsButNotPending() {
        // Both purchases match the product, but only the PURCHASED one is listed.
        BillingClient.purchases += listOf(bought, waiting)
        idle()
        assertEquals(ownedT1, page.owned())
    }

    @Test
    fun closingTheActivityEndsTheConnectionAndAFailedQueryKeepsTheList() {
        BillingClient.purchases += bought
        idle()
        // Destroying the activity ends the connection, so every later call is answered with
        // SERVICE_DISCONNECTED.
        activity.destroy()
        page.buy("ana@exemplo.com")
        idle()
        assertEquals("""{"type":"error","message":"Service disconnected"}""", event())

        BillingClient.purchases.clear()
        activity.get().billing.refreshOwned()
        idle()
        // A query that fails on a disconnected client leaves the previous list in place instead of
        // emptying it.
        assertEquals(ownedT1, page.owned())
    }
}
