// Stand-in for Google Play Billing's client library, which only talks to the Play Store's billing
// service that no machine here has. It serves the catalogue and purchases that PlayStore holds,
// and its purchase sheet answers unpaid: the user leaves it without paying.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        /**
         * Only the listener is checked here; the real builder also throws unless
         * enablePendingPurchases was called.
         */
        fun build() = BillingClient(requireNotNull(listener) { "setListener is required" })
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }

    @Volatile var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Ready at once, and the setup listener runs on this thread before the call returns,
        // whereas the real client binds to the Play service and reports later.
        isReady = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() { isReady = false }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        val found = ids.mapNotNull { PlayStore.catalogue[it] }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    /** Opens the sheet for a catalogue product; what the user does there arrives at the listener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.first().productDetails
        if (PlayStore.catalogue[product.productId] == null) return result(BillingResponseCode.ITEM_UNAVAILABLE)
        // The sheet's answer reaches the purchases listener before launchBillingFlow returns; with
        // the real client it arrives later, once the user leaves the sheet.
        val bought = PlayStore.sheet(product, params.obfuscatedAccountId)
        if (bought == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        } else {
            PlayStore.purchases[bought.purchaseToken] = bought
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(bought))
        }
        return result(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), PlayStore.purchases.values.toList())
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val held = PlayStore.purchases.remove(params.purchaseToken) != null
        listener.onConsumeResponse(result(if (held) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStore.purchases[params.purchaseToken]
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = BillingClient.BillingResponseCode.OK
        private var message = ""

        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun build() = BillingResult(code, message)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
