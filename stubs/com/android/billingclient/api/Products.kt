// Stand-in for Google Play Billing's client library: products and purchases as Play reports them.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class AccountIdentifiers(val obfuscatedAccountId: String?)

class Purchase(
    val purchaseToken: String,
    val orderId: String?,
    val products: List<String>,
    val purchaseState: Int,
    val quantity: Int,
    val accountIdentifiers: AccountIdentifiers?,
    val purchaseTime: Long,
) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Settable here for the stub's acknowledgePurchase; a real Purchase keeps the value it was
     * parsed with.
     */
    @Volatile var isAcknowledged = false
        internal set
}
