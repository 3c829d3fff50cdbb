// Stand-in for Google Play Billing (not served here), each params class its own builder. It answers OK from its catalogue
// and purchases; the purchase flow answers unpaid (USER_CANCELED) unless a test sets flowResponse and flowPurchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase(val purchaseState: Int, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class ProductDetails(val productId: String, formattedPrice: String) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(formattedPrice)
}

class QueryPurchasesParams {
    fun setProductType(productType: String) = this
    fun build() = this

    companion object { fun newBuilder() = QueryPurchasesParams() }
}

class QueryProductDetailsParams {
    var productList = listOf<Product>()
    fun setProductList(productList: List<Product>) = apply { this.productList = productList }
    fun build() = this

    class Product {
        var productId = ""
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setProductType(productType: String) = this
        fun build() = this

        companion object { fun newBuilder() = Product() }
    }

    companion object { fun newBuilder() = QueryProductDetailsParams() }
}

class BillingFlowParams {
    fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this
    fun build() = this

    class ProductDetailsParams {
        fun setProductDetails(productDetails: ProductDetails) = this
        fun build() = this

        companion object { fun newBuilder() = ProductDetailsParams() }
    }

    companion object { fun newBuilder() = BillingFlowParams() }
}

class ConsumeParams {
    var purchaseToken = ""
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object { fun newBuilder() = ConsumeParams() }
}

class BillingClient {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        val catalogue = mutableMapOf<String, String>()
        val purchases = mutableListOf<Purchase>()
        var setupResponse = BillingResponseCode.OK
        var flowResponse = BillingResponseCode.USER_CANCELED
        var flowPurchase: Purchase? = null

        fun newBuilder(context: Context) = BillingClient()
    }

    private lateinit var listener: PurchasesUpdatedListener
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = this

    var isReady = false
        private set

    private val ok = BillingResult(BillingResponseCode.OK, "")

    /**
     * Reports the setup result at once on the caller's thread, unlike Play Billing, which reports
     * it asynchronously later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = setupResponse == BillingResponseCode.OK
        listener.onBillingSetupFinished(BillingResult(setupResponse, if (isReady) "" else "Billing unavailable"))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Returns every stored purchase at once, ignoring the product type, whereas Play Billing
     * filters by type and answers asynchronously.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        listener(ok, purchases.toList())
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        val found = params.productList.mapNotNull { product -> catalogue[product.productId]?.let { ProductDetails(product.productId, it) } }
        listener(ok, found)
    }

    /**
     * Calls the purchases listener at once and always returns OK, unlike Play Billing, which shows
     * the purchase screen, may return an error, and reports the outcome later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = flowPurchase.takeIf { flowResponse == BillingResponseCode.OK }
        if (purchase != null) purchases += purchase
        listener.onPurchasesUpdated(BillingResult(flowResponse, ""), purchase?.let { listOf(it) })
        return ok
    }

    fun consumeAsync(params: ConsumeParams, listener: (BillingResult, String) -> Unit) {
        purchases.removeAll { it.purchaseToken == params.purchaseToken }
        listener(ok, params.purchaseToken)
    }
}
