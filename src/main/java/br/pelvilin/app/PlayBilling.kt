/*
 * Connects a Play Billing client for one subscription product and relays its results to the page
 * inside a WebView. start opens the connection; once setup succeeds it loads the product details
 * and the currently owned subscriptions. The Bridge methods read those for price, buy and owned.
 * Purchase outcomes arrive in onPurchasesUpdated and are pushed to the page by emit. Like the
 * "ready" signal, each outcome becomes a JSON event passed to window.__rvBilling.
 */
package br.pelvilin.app

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Assinatura via Play Store com obfuscatedAccountId (sha256 do
 * e-mail). Conversa com a WebView por ponte JS e por um callback
 * __rvBilling(evento).
 */
class PlayBilling(
    private val activity: Activity,
    private val web: WebView,
) : PurchasesUpdatedListener {

    /**
     * Stays null until a product query returns the product; while null, price returns an empty
     * string and buy emits an error.
     */
    private var details: ProductDetails? = null
    /**
     * Registering this object as the listener routes every purchase-flow result to
     * onPurchasesUpdated.
     */
    private val client: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                // On a failed setup nothing is queried, so details stays null and no "ready" event
                // is sent.
                if (r.responseCode != BillingClient.BillingResponseCode.OK) return
                loadProduct()
                refreshOwned()
            }
            override fun onBillingServiceDisconnected() {
                // auto-reconnect ja esta ligado
            }
        })
    }

    fun end() = client.endConnection()

    private fun loadProduct() {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        client.queryProductDetailsAsync(params) { r, result ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // An empty result list leaves details null.
                details = result.productDetailsList.firstOrNull()
            }
            // "ready" is sent even when the query failed, so the page learns whether the product
            // is available only by calling price.
            emit(JSONObject().put("type", "ready"))
        }
    }

    /** assinaturas ativas vindas do Google Play. */
    @Volatile
    private var owned: List<Purchase> = emptyList()

    fun refreshOwned() {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { r, list ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only completed purchases are kept, and pending ones are left out. A failed query
                // keeps the previous list.
                owned = list.filter {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        r: BillingResult,
        purchases: List<Purchase>?
    ) {
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null purchase list is treated as empty, and one event is emitted per purchase.
                purchases.orEmpty().forEach { p ->
                    if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Builds a new list and reassigns the volatile field, so bridge readers
                        // see either the old list or the new one whole.
                        owned = owned + p
                        emit(
                            JSONObject()
                                .put("type", "purchased")
                                .put("token", p.purchaseToken)
                                .put("product", PRODUCT_ID)
                        )
                    } else {
                        // compra ainda nao concluida
                        emit(JSONObject().put("type", "pending"))
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                emit(JSONObject().put("type", "cancelled"))
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Re-queries so owned catches up; the "owned" event is emitted before that
                // asynchronous query finishes.
                refreshOwned()
                emit(JSONObject().put("type", "owned"))
            }
            else ->
                emit(
                    JSONObject()
                        .put("type", "error")
                        .put("message", r.debugMessage)
                )
        }
    }

    private fun emit(o: JSONObject) {
        // The JSON is quoted into a JavaScript string literal, so the callback receives a string
        // to parse. The && guard skips the call when the page has not defined the callback.
        val js =
            "window.__rvBilling && window.__rvBilling(" +
                JSONObject.quote(o.toString()) + ")"
        // evaluateJavascript must run on the UI thread, and billing callbacks are not guaranteed
        // to arrive there.
        activity.runOnUiThread {
            web.evaluateJavascript(js, null)
        }
    }

    private fun sha256(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    inner class Bridge {
        @JavascriptInterface
        fun price(): String {
            // Uses the first offer and its last pricing phase, which follows any introductory
            // phases.
            val phases = details?.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList
            val phase = phases?.lastOrNull() ?: return ""
            // A monthly billing period ("P1M") appends "/mês" to the formatted price; other
            // periods show the price alone.
            return phase.formattedPrice +
                if (phase.billingPeriod == "P1M") "/mês" else ""
        }

        @JavascriptInterface
        fun buy(email: String) {
            val d = details
            val token = d?.subscriptionOfferDetails?.firstOrNull()
                ?.offerToken
            // Without details or an offer token the flow cannot be built, so the page gets an
            // error event instead.
            if (d == null || token == null) {
                emit(
                    JSONObject()
                        .put("type", "error")
                        .put(
                            "message",
                            "Assinatura indisponível no momento. Tente mais tarde."
                        )
                )
                return
            }
            val flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(d)
                            .setOfferToken(token)
                            .build()
                    )
                )
                .setObfuscatedAccountId(
                    sha256(email.trim().lowercase()).take(64)
                )
                .build()
            // Bridge calls arrive off the UI thread, so the billing flow is launched from the UI
            // thread.
            activity.runOnUiThread {
                client.launchBillingFlow(activity, flow)
            }
        }

        @JavascriptInterface
        fun owned(): String {
            val arr = JSONArray()
            // Emits one entry per product of each purchase, so a purchase covering two products
            // yields two entries sharing a token; with nothing owned it returns "[]".
            owned.forEach { p ->
                p.products.forEach { pid ->
                    arr.put(
                        JSONObject()
                            .put("token", p.purchaseToken)
                            .put("product", pid)
                    )
                }
            }
            return arr.toString()
        }
    }

    companion object {
        /**
         * Product id used for the details query and reported in "purchased" events.
         */
        const val PRODUCT_ID = "rv_pro_mensal"
    }
}
