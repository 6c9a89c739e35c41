/*
 * Wraps a lazily built Play Billing client so JavaScript can connect, look up one-time products,
 * buy, list, consume and acknowledge them through promises. Each public billing method first goes
 * through connected(), which holds its continuation until one shared connection attempt reports
 * back. The continuation then makes the billing call and either resolves the promise or rejects it
 * with a short code from codeName. getProducts and purchase fill a shared ProductDetails cache
 * that launch() reads. purchase parks its promise in flowPromise, and onPurchasesUpdated settles
 * it or, when no flow is waiting, emits the purchases as a JavaScript event.
 */
package com.qualalio

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import java.util.concurrent.ConcurrentHashMap

// Play Billing (in-app purchases) exposed to JavaScript. Flow: getProducts
// (metadata, to render prices) → purchase → consume(token) or
// acknowledge(token). Promise-based so JS doesn't manage a callback per call.
class PlayBillingModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), PurchasesUpdatedListener {
    /**
     * JavaScript finds the module under this name among the native modules.
     */
    override fun getName() = "PlayBilling"

    // Products fetched this session by id — purchase() needs them, since
    // launchBillingFlow wants the ProductDetails object itself, not its id.
    private val details = ConcurrentHashMap<String, ProductDetails>()

    /**
     * Built on first access, and the isReady check in invalidate() counts as one.
     * setListener(this) routes every purchase update to onPurchasesUpdated.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(ctx)
            .setListener(this)
            // Allow pending one-time purchases.
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
    }

    // The pending purchase() waiting for Play's callback — one flow at a time.
    @Volatile private var flowPromise: Promise? = null
    /**
     * Set and cleared together with flowPromise.
     */
    @Volatile private var flowProduct: String? = null

    // Callbacks waiting for the connection attempt in flight; a single
    // startConnection serves all of them.
    @Volatile private var connecting = false
    /**
     * Guarded by synchronizing on the list itself, and connecting is only changed inside that
     * lock.
     */
    private val connectWaiters = ArrayList<(BillingResult) -> Unit>()

    /**
     * When the client is ready, then runs at once with a synthetic OK result, so callers handle
     * both paths alike. Otherwise the callback is queued, and only the caller that finds no
     * attempt in flight calls startConnection. Example: three calls arriving while disconnected
     * give one startConnection and three callbacks, all run by flush with the same result.
     */
    private fun connected(then: (BillingResult) -> Unit) {
        if (client.isReady) {
            then(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build())
            return
        }
        synchronized(connectWaiters) {
            connectWaiters.add(then)
            // Another caller already started the attempt, and its flush will run this callback
            // too.
            if (connecting) return
            connecting = true
        }
        // Called after the lock is released, so the lock covers only the queue bookkeeping.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) = flush(r)
            override fun onBillingServiceDisconnected() {
                // A disconnect becomes a SERVICE_DISCONNECTED result, so the waiters reject with
                // code "network". If it fires after setup already finished, the queue is usually
                // empty and nothing runs.
                flush(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).setDebugMessage("disconnected").build())
            }
        })
    }

    private fun flush(r: BillingResult) {
        // Takes a snapshot of the queue, clears it and resets connecting under the lock, then runs
        // the callbacks outside it. A callback that calls connected() again therefore queues
        // itself and starts a fresh attempt, rather than being dropped or run twice.
        val waiting = synchronized(connectWaiters) { connecting = false; val w = connectWaiters.toList(); connectWaiters.clear(); w }
        for (w in waiting) w(r)
    }

    private fun ok(r: BillingResult) = r.responseCode == BillingClient.BillingResponseCode.OK

    /**
     * Folds Play's response codes into the reject codes JS sees, several codes to one name. For
     * example, SERVICE_UNAVAILABLE and NETWORK_ERROR both become "network", and any unlisted code
     * becomes "error".
     */
    private fun codeName(code: Int): String = when (code) {
        BillingClient.BillingResponseCode.OK -> "ok"
        BillingClient.BillingResponseCode.USER_CANCELED -> "cancelled"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "owned"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "unavailable"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer_error"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "network"
        else -> "error"
    }

    /**
     * Example: a USER_CANCELED result rejects with code "cancelled" and a message made of the
     * numeric code, a space and Play's debug message.
     */
    private fun fail(p: Promise, r: BillingResult) = p.reject(codeName(r.responseCode), "${r.responseCode} ${r.debugMessage}")

    /**
     * time is sent as a double, which holds millisecond epoch values exactly. accountId is null
     * when Play reports no account identifiers.
     */
    private fun purchaseMap(p: Purchase) = Arguments.createMap().apply {
        putString("token", p.purchaseToken)
        putString("orderId", p.orderId)
        putArray("productIds", Arguments.fromList(p.products))
        // Any state other than PURCHASED or PENDING is reported as "unknown".
        putString("state", when (p.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> "purchased"
            Purchase.PurchaseState.PENDING -> "pending"
            else -> "unknown"
        })
        putBoolean("acknowledged", p.isAcknowledged)
        putInt("quantity", p.quantity)
        putString("accountId", p.accountIdentifiers?.obfuscatedAccountId)
        putDouble("time", p.purchaseTime.toDouble())
    }

    /**
     * Resolves true once connected, letting JS check billing availability up front. The other
     * methods connect on their own.
     */
    @ReactMethod fun init(promise: Promise) = connected { r ->
        if (ok(r)) promise.resolve(true) else fail(promise, r)
    }

    // [{productId, title, price, priceMicros, currency}] — price is the
    // locale-formatted string Play itself already computed.
    @ReactMethod fun getProducts(ids: ReadableArray, promise: Promise) {
        // Drops null and empty ids and duplicates before querying, so ["a", "", "a", "b"] becomes
        // ["a", "b"].
        val list = (0 until ids.size()).mapNotNull { ids.getString(it) }.filter { it.isNotEmpty() }.distinct()
        // An empty request resolves with an empty array and never connects.
        if (list.isEmpty()) { promise.resolve(Arguments.createArray()); return }
        connected { r ->
            if (!ok(r)) { fail(promise, r); return@connected }
            val query = QueryProductDetailsParams.newBuilder()
                .setProductList(list.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
                })
                .build()
            client.queryProductDetailsAsync(query) { res, result ->
                if (!ok(res)) { fail(promise, res); return@queryProductDetailsAsync }
                val arr = Arguments.createArray()
                // Every returned product is cached, but only those with a one-time offer go into
                // the result. A product without one can still be bought through purchase() yet is
                // missing from this list.
                for (d in result.productDetailsList) {
                    details[d.productId] = d
                    val offer = d.oneTimePurchaseOfferDetails ?: continue
                    arr.pushMap(Arguments.createMap().apply {
                        putString("productId", d.productId)
                        putString("title", d.name)
                        putString("price", offer.formattedPrice)
                        putDouble("priceMicros", offer.priceAmountMicros.toDouble())
                        putString("currency", offer.priceCurrencyCode)
                    })
                }
                // Order follows Play's returned list, and ids Play does not return are simply
                // absent.
                promise.resolve(arr)
            }
        }
    }

    // Launches the Play purchase sheet. Resolves once Play's own callback
    // fires, with a code ("ok", "pending", "cancelled", "owned", ...) and the
    // purchases; consuming is left to a separate consume() call.
    @ReactMethod fun purchase(productId: String, accountId: String?, promise: Promise) {
        // Only one purchase flow may be open, so a call made while flowPromise is set rejects with
        // "busy".
        if (flowPromise != null) { promise.reject("busy", "purchase in progress"); return }
        connected { r ->
            if (!ok(r)) { fail(promise, r); return@connected }
            val d = details[productId]
            if (d == null) {
                // Not fetched this session — fetch on demand instead of failing.
                val q = QueryProductDetailsParams.newBuilder()
                    .setProductList(listOf(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()))
                    .build()
                // The fetched details are cached so later purchases of the same id skip this
                // query.
                client.queryProductDetailsAsync(q) { res, result ->
                    val found = result.productDetailsList.firstOrNull { it.productId == productId }
                    // A failed query rejects with its own code. An OK query that lacks this id
                    // rejects as "item_unavailable".
                    if (ok(res) && found != null) {
                        details[productId] = found
                        launch(found, accountId, promise)
                    } else if (!ok(res)) {
                        fail(promise, res)
                    } else {
                        promise.reject("item_unavailable", "no product $productId")
                    }
                }
            } else launch(d, accountId, promise)
        }
    }

    private fun launch(d: ProductDetails, accountId: String?, promise: Promise) {
        // The sheet needs a foreground activity. Without one the call rejects before flowPromise
        // is touched.
        val act = ctx.currentActivity
        if (act == null) { promise.reject("no_activity", "no activity"); return }
        val pd = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build()
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(pd))
        if (!accountId.isNullOrEmpty()) flow.setObfuscatedAccountId(accountId)
        // Stored before launching, so onPurchasesUpdated can find the promise even if Play calls
        // back quickly.
        flowPromise = promise
        flowProduct = d.productId
        // launchBillingFlow runs on the UI thread, where the billing library expects it.
        UiThreadUtil.runOnUiThread {
            val result = client.launchBillingFlow(act, flow.build())
            if (!ok(result)) {
                // Sheet never opened — no onPurchasesUpdated will fire,
                // so resolve here instead of leaving JS hanging.
                val p = flowPromise
                flowPromise = null; flowProduct = null
                p?.let {
                    // An already-owned item resolves rather than rejects, with code "owned" and an
                    // empty purchases array, the same shape onPurchasesUpdated resolves with.
                    if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        it.resolve(Arguments.createMap().apply { putString("code", "owned"); putArray("purchases", Arguments.createArray()) })
                    } else fail(it, result)
                }
            }
        }
    }

    /**
     * flowPromise is read and cleared before resolving, so a later update cannot settle the same
     * promise twice.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val arr = Arguments.createArray()
        var anyPending = false
        purchases?.forEach {
            arr.pushMap(purchaseMap(it))
            if (it.purchaseState == Purchase.PurchaseState.PENDING) anyPending = true
        }
        val p = flowPromise
        flowPromise = null; flowProduct = null
        if (p != null) {
            p.resolve(Arguments.createMap().apply {
                // "pending" overrides "ok" when any purchase is pending. OK with one PENDING
                // purchase resolves code "pending", OK with only PURCHASED ones gives "ok", and
                // USER_CANCELED with null purchases gives "cancelled" with an empty array.
                putString("code", if (ok(result) && anyPending) "pending" else codeName(result.responseCode))
                putArray("purchases", arr)
            })
        } else if (ok(result) && !purchases.isNullOrEmpty() && ctx.hasActiveReactInstance()) {
            // No flow awaiting this — surface the purchases as an event.
            val evt = Arguments.createArray()
            purchases.forEach { evt.pushMap(purchaseMap(it)) }
            ctx.emitDeviceEvent("PlayBillingPurchases", evt)
        }
    }

    // All in-app purchases Play currently reports for this user.
    @ReactMethod fun pendingPurchases(promise: Promise) = connected { r ->
        if (!ok(r)) { fail(promise, r); return@connected }
        // The result includes both acknowledged and unacknowledged purchases, and JS decides from
        // the acknowledged and state fields.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { res, purchases ->
            if (!ok(res)) { fail(promise, res); return@queryPurchasesAsync }
            val arr = Arguments.createArray()
            purchases.forEach { arr.pushMap(purchaseMap(it)) }
            promise.resolve(arr)
        }
    }

    @ReactMethod fun consume(token: String, promise: Promise) = connected { r ->
        if (!ok(r)) { fail(promise, r); return@connected }
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { res, _ ->
            // ITEM_NOT_OWNED here = already consumed earlier — still a
            // success from the caller's point of view.
            if (ok(res) || res.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) promise.resolve(true)
            else fail(promise, res)
        }
    }

    // For non-consumable purchases; consumables use consume() instead.
    @ReactMethod fun acknowledge(token: String, promise: Promise) = connected { r ->
        if (!ok(r)) { fail(promise, r); return@connected }
        // Resolves true only on OK. Unlike consume(), ITEM_NOT_OWNED rejects here.
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) {
            if (ok(it)) promise.resolve(true) else fail(promise, it)
        }
    }

    override fun invalidate() {
        // runCatching keeps a failure in endConnection from skipping super.invalidate(). Reading
        // isReady builds the client if nothing used it yet.
        runCatching { if (client.isReady) client.endConnection() }
        super.invalidate()
    }

    /**
     * No-op hooks that the JavaScript event emitter calls when subscribing to
     * PlayBillingPurchases. Events are emitted whatever the listener count.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}
}
