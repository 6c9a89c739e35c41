// Stand-in for the Play Store's side of billing: the catalogue of products and the user's
// purchases, both empty unless a test fills them.
package com.android.billingclient.api

import java.util.concurrent.ConcurrentHashMap

object PlayStore {
    val catalogue = ConcurrentHashMap<String, ProductDetails>()

    /** The user's purchases by token. */
    val purchases = ConcurrentHashMap<String, Purchase>()

    /** What the user does on the purchase sheet: leaves it without paying (null). */
    internal var sheet: (product: ProductDetails, accountId: String?) -> Purchase? = { _, _ -> null }
}
