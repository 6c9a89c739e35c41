/*
 * Drives the PlayBilling module through JsHost: call takes a line such as "PlayBilling.purchase
 * [args]" and returns the resolved value or throws Rejection with its code. Each test starts from
 * a PlayStore with one product, coins_100, no purchases and a sheet that leaves without paying, so
 * a flow ends cancelled unless payWith installs a paying sheet. Purchases the sheet returns land
 * in PlayStore.purchases, which pendingPurchases, acknowledge and consume then read and change.
 */
package com.qualalio

import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.qualalio.example.JsHost
import com.qualalio.example.Rejection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    private lateinit var host: JsHost

    @Before
    fun setUp() {
        // PlayStore is one object for the whole process, so whatever an earlier test put in it has
        // to be cleared here.
        PlayStore.catalogue.clear()
        PlayStore.purchases.clear()
        PlayStore.sheet = { _, _ -> null }
        // Prices are in micros, millionths of the currency unit, so 19_990_000 is 19.99 TRY, shown
        // as ₺19,99.
        PlayStore.catalogue["coins_100"] = ProductDetails("coins_100", "100 coins",
            ProductDetails.OneTimePurchaseOfferDetails("₺19,99", 19_990_000, "TRY"))
        host = JsHost()
    }

    /**
     * Expects the call to throw Rejection and keeps only its code, such as "busy".
     */
    private fun rejection(line: String) = assertThrows(Rejection::class.java) { host.call(line) }.code

    // The sheet answering paid: only tests can make it do so.
    private fun payWith(state: Int) {
        PlayStore.sheet = { product, accountId ->
            Purchase("tok1", "GPA.1", listOf(product.productId), state, 1, AccountIdentifiers(accountId), 1_700_000_000_000)
        }
    }

    private fun purchases() = (host.call("PlayBilling.pendingPurchases []") as List<*>).map { it as Map<*, *> }

    @Test
    fun productsCarryPriceAndLeaveOutThoseWithoutOneTimeOffer() {
        PlayStore.catalogue["vip"] = ProductDetails("vip", "VIP", null)
        assertEquals(listOf<Any>(), host.call("PlayBilling.getProducts [[]]"))
        // Of the four ids asked for, one entry comes back: the repeated coins_100 appears once,
        // the blank id matches nothing, and vip is left out because it has no one-time offer;
        // priceMicros comes back as the Double 19990000.0.
        assertEquals(listOf(mapOf("productId" to "coins_100", "title" to "100 coins", "price" to "₺19,99",
            "priceMicros" to 19_990_000.0, "currency" to "TRY")),
            host.call("PlayBilling.getProducts [[\"coins_100\", \"\", \"coins_100\", \"vip\"]]"))
    }

    @Test
    fun unpaidSheetCancelsAndOneFlowAtATime() {
        // Before host.launch() the module has no activity to open the sheet from, so the purchase
        // is refused at once.
        assertEquals("no_activity", rejection("PlayBilling.purchase [\"coins_100\", null]"))
        host.launch()
        assertEquals("item_unavailable", rejection("PlayBilling.purchase [\"gems\", null]"))
        val first = host.send("PlayBilling.purchase [\"coins_100\", \"acc9\"]")
        // The first flow is still open when this call arrives, so it is refused; the unpaid sheet
        // then settles the first with cancelled and no purchases.
        assertEquals("busy", rejection("PlayBilling.purchase [\"coins_100\", null]"))
        assertEquals(mapOf("code" to "cancelled", "purchases" to listOf<Any>()),
            (first as com.facebook.react.bridge.PromiseImpl).value)
        assertEquals(listOf<Any>(), purchases())
    }

    @Test
    fun paidPurchaseIsListedAcknowledgedAndConsumed() {
        host.launch()
        payWith(Purchase.PurchaseState.PENDING)
        assertEquals("pending", (host.call("PlayBilling.purchase [\"coins_100\", \"acc9\"]") as Map<*, *>)["code"])
        // Both sheets return token tok1, so the purchased one replaces the pending one in
        // PlayStore.purchases and pendingPurchases shows a single entry.
        payWith(Purchase.PurchaseState.PURCHASED)
        val result = host.call("PlayBilling.purchase [\"coins_100\", \"acc9\"]") as Map<*, *>
        val bought = (result["purchases"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("ok", "tok1", listOf("coins_100"), "purchased", "acc9", false),
            listOf(result["code"], bought["token"], bought["productIds"], bought["state"], bought["accountId"], bought["acknowledged"]))
        assertEquals(listOf(false), purchases().map { it["acknowledged"] })

        assertEquals(true, host.call("PlayBilling.acknowledge [\"tok1\"]"))
        assertEquals(listOf(true), purchases().map { it["acknowledged"] })
        assertEquals(true, host.call("PlayBilling.consume [\"tok1\"]"))
        assertEquals(listOf<Any>(), purchases())
        // Consuming a token the store no longer holds still resolves true, while acknowledging it
        // rejects with error.
        assertEquals(true, host.call("PlayBilling.consume [\"tok1\"]"))
        assertEquals("error", rejection("PlayBilling.acknowledge [\"tok1\"]"))
    }

    @Test
    fun purchasesArrivingOutsideAFlowAreEmitted() {
        val purchase = Purchase("tok2", null, listOf("coins_100"), Purchase.PurchaseState.PURCHASED, 1, null, 0)
        val module = host.modules["PlayBilling"] as PlayBillingModule
        // No purchase call is waiting here, so the update goes out as a PlayBillingPurchases
        // event.
        module.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(purchase))
        val (name, body) = host.events.single()
        assertEquals("PlayBillingPurchases", name)
        assertEquals(listOf("tok2"), (body as List<*>).map { (it as Map<*, *>)["token"] })
    }
}
