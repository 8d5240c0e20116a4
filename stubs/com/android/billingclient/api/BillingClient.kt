/*
 * Stand-in for Google Play's billing service, which is not rebuilt here: only the classes and
 * members that PlayBilling calls, with Play's names and constant values. It answers on the main
 * thread and unpaid: the store holds no purchase, and a purchase flow ends with USER_CANCELED.
 * Only code among the tests adds purchases to it.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(r: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(r: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(r: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(r: BillingResult, purchases: List<Purchase>)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class Purchase(val purchaseToken: String, val products: List<String>, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String, val billingPeriod: String)
}

// Each params class is its own builder: newBuilder() makes one, build() returns it.
class PendingPurchasesParams {
    fun enableOneTimeProducts() = this
    fun build() = this
    companion object { fun newBuilder() = PendingPurchasesParams() }
}

class QueryProductDetailsParams {
    var productList = emptyList<Product>()
    fun setProductList(list: List<Product>) = apply { productList = list }
    fun build() = this
    companion object { fun newBuilder() = QueryProductDetailsParams() }

    class Product {
        var productId = ""
        var productType = ""
        fun setProductId(id: String) = apply { productId = id }
        fun setProductType(type: String) = apply { productType = type }
        fun build() = this
        companion object { fun newBuilder() = Product() }
    }
}

class QueryPurchasesParams {
    var productType = ""
    fun setProductType(type: String) = apply { productType = type }
    fun build() = this
    companion object { fun newBuilder() = QueryPurchasesParams() }
}

class BillingFlowParams {
    var productDetailsParamsList = emptyList<ProductDetailsParams>()
    var obfuscatedAccountId: String? = null
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun setObfuscatedAccountId(id: String) = apply { obfuscatedAccountId = id }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }

    class ProductDetailsParams {
        var productDetails: ProductDetails? = null
        var offerToken: String? = null
        fun setProductDetails(d: ProductDetails) = apply { productDetails = d }
        fun setOfferToken(token: String) = apply { offerToken = token }
        fun build() = this
        companion object { fun newBuilder() = ProductDetailsParams() }
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        /**
         * The real Play Billing build() throws when no purchases listener is set or pending
         * purchases were not enabled. This one builds in every case and ignores the params it was
         * given.
         */
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    /** Answers [ok] while connected, else SERVICE_DISCONNECTED, on the main thread. */
    private fun answer(ok: Int, reply: (BillingResult) -> Unit) {
        val r = if (connected) BillingResult(ok)
        else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected")
        main.post { reply(r) }
    }

    fun startConnection(l: BillingClientStateListener) {
        connected = true
        answer(BillingResponseCode.OK) { l.onBillingSetupFinished(it) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
        val found = if (!connected) emptyList() else catalog.filter { d ->
            params.productList.any { it.productId == d.productId && it.productType == d.productType }
        }
        answer(BillingResponseCode.OK) { l.onProductDetailsResponse(it, QueryProductDetailsResult(found)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) {
        val found = if (!connected) emptyList() else purchases.filter { p ->
            catalog.any { it.productType == params.productType && it.productId in p.products }
        }
        answer(BillingResponseCode.OK) { l.onQueryPurchasesResponse(it, found) }
    }

    /** Keeps the flow and ends it unpaid: the user leaves Play's purchase screen. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        // The real launchBillingFlow returns a BillingResult and shows Play's purchase screen.
        // This one returns nothing, keeps the params, and always reports USER_CANCELED with no
        // purchases, or SERVICE_DISCONNECTED after endConnection.
        launched = params
        answer(BillingResponseCode.USER_CANCELED) { listener?.onPurchasesUpdated(it, null) }
    }

    companion object {
        /** The store's product setup. */
        private val catalog = listOf(
            ProductDetails(
                "rv_pro_mensal", ProductType.SUBS, listOf(
                    ProductDetails.SubscriptionOfferDetails(
                        "rv_pro_mensal-oferta",
                        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("R$ 19,90", "P1M"))),
                    )
                )
            )
        )

        /** The purchases that the store holds: none, as nothing is paid here. */
        val purchases = mutableListOf<Purchase>()

        /** The last purchase flow asked for. */
        var launched: BillingFlowParams? = null

        fun newBuilder(context: Context) = Builder()
    }
}
