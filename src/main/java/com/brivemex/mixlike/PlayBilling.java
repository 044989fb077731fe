/*
 * Drives Google Play subscription purchases for two tiers and turns a completed purchase into an
 * Unlimited entitlement. One shared instance holds one BillingClient. The public entry points
 * (fetchProducts, startPurchase and restore) go through ensureConnected, which runs their work
 * once the client is connected. queryProducts caches product details in the products map.
 * startPurchase either opens the sheet at once or parks the request in the pending fields until
 * the query finishes. Play's results flow through handlePurchasesUpdated and handlePurchase, which
 * acknowledges first, into grantFromPurchase, which grants, saves the purchase to preferences and
 * notifies the current Listener on the main thread.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play Billing for the monthly subscription plans. A completed, acknowledged
 * purchase is granted through {@link Unlimited#beginCheckoutRecurring} and
 * {@link Unlimited#grantRecurring}.
 *
 * Two plans, one per tier: {@link #PRODUCT_BASIC} (tier 1) and {@link #PRODUCT_PREMIUM}
 * (tier 2).
 */
public class PlayBilling {

    /** The two subscription products, per tier. */
    public static final String PRODUCT_BASIC = "spacish_basic_monthly";     // tier 1
    public static final String PRODUCT_PREMIUM = "spacish_premium_monthly"; // tier 2

    /**
     * Every callback reaches the main thread through the post* helpers, each wrapped so an
     * exception thrown by the listener is swallowed. Only the most recently registered listener
     * receives them.
     */
    public interface Listener {
        /** Products are loaded from Play and ready to sell */
        void onProductsReady();
        /** A purchase completed and was acknowledged — entitlement is granted */
        void onPurchaseGranted(int tier);
        /** A purchase is pending in Play */
        void onPurchasePending();
        /** Anything short of a grant, as a plain sentence */
        void onError(String message);
    }

    /** Saved-prefs keys for the last Play purchase */
    private static final String PREFS = "spacish_play_billing";
    /**
     * Only savePlayPurchase writes these keys, after a successful grant. savedPurchaseToken and
     * savedProductId read them back statically, without needing the instance.
     */
    private static final String KEY_PURCHASE_TOKEN = "play_purchase_token";
    private static final String KEY_PRODUCT_ID = "play_product_id";
    private static final String KEY_ORDER_ID = "play_order_id";
    private static final String KEY_PURCHASE_TIME = "play_purchase_time";

    /**
     * Created lazily under the class lock in getInstance and never replaced, so every caller
     * shares one client, one product cache and one listener.
     */
    private static PlayBilling instance;

    private final Context appCtx;
    /**
     * All listener deliveries and the connection retry are posted here, so callbacks reach the UI
     * thread whichever thread the billing callbacks ran on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient billing;
    /**
     * True between startConnection and onBillingSetupFinished. While it is set, further
     * ensureConnected calls schedule a delayed retry instead of starting a second connection.
     */
    private boolean connecting = false;
    /**
     * Only a successful setup sets this, and a failed setup or a disconnect clears it.
     * ensureConnected also checks billing.isReady() before relying on it.
     */
    private boolean connected = false;
    /**
     * Keyed by product id. It is cleared and refilled on every successful query, so a product
     * missing from the latest response is dropped.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();

    /**
     * startPurchase replaces this, and so does restore when it is given a callback. The post*
     * helpers read it at post time, so while it is null, events are dropped.
     */
    private Listener listener;
    /**
     * Tier 1 or 2 while a purchase waits for product details, 0 otherwise. queryProducts consumes
     * it together with pendingActivity.
     */
    private int pendingTier = 0;          // set when startPurchase() had to wait for products
    /**
     * launchFlow also overwrites this, and handlePurchasesUpdated passes its current value to
     * every purchase that arrives from the sheet.
     */
    private boolean pendingPromoOptIn = false;
    private Activity pendingActivity = null;

    /**
     * Falls back to the given context only when getApplicationContext returns null, so the
     * singleton normally holds the application context rather than an Activity.
     */
    public static synchronized PlayBilling getInstance(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext();
            instance = new PlayBilling(app != null ? app : ctx);
        }
        return instance;
    }

    private PlayBilling(Context appCtx) {
        this.appCtx = appCtx;
    }

    private void ensureClient() {
        if (billing != null) return;
        // Built once and reused, with every purchase result routed to handlePurchasesUpdated.
        // Pending purchases are enabled and the library reconnects automatically, while the
        // connected flag below still tracks setup state separately.
        billing = BillingClient.newBuilder(appCtx)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        handlePurchasesUpdated(result, purchases);
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /** Connect (idempotent) and run the callback once the client is connected */
    private synchronized void ensureConnected(final Runnable onReady) {
        // The method is synchronized, so concurrent callers see one consistent connecting flag and
        // only one startConnection is issued at a time.
        ensureClient();
        if (connected && billing != null && billing.isReady()) {
            if (onReady != null) onReady.run();
            return;
        }
        if (connecting) {
            // A connect is in flight — check once more shortly instead of stacking calls
            if (onReady != null) {
                // Each caller checks again every 1.5 s: the callback runs once setup has
                // succeeded, and waits on while it is still pending. A failed setup is reported
                // once, by onBillingSetupFinished.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) onReady.run();
                        else if (connecting) ensureConnected(onReady);
                    }
                }, 1500);
            }
            return;
        }
        // Set before startConnection, so calls arriving while setup is pending take the
        // delayed-retry path above.
        connecting = true;
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Cleared first, so a failed setup lets the next ensureConnected try again.
                connecting = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (onReady != null) onReady.run();
                } else {
                    connected = false;
                    postError(plainMessage(result.getResponseCode()));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only updates the flag. The next ensureConnected call sees connected false and
                // starts a new connection.
                connected = false;
            }
        });
    }

    /** Load the product details from Play (call early so the first purchase is instant) */
    public void fetchProducts() {
        // The result reaches the listener through postProductsReady. With no listener registered
        // yet, the products are still cached for a later startPurchase.
        ensureConnected(new Runnable() {
            @Override
            public void run() {
                queryProducts();
            }
        });
    }

    /**
     * Always asks for both subscription ids in one request. It uses billing directly, so it must
     * run after ensureConnected has succeeded.
     */
    private void queryProducts() {
        List<QueryProductDetailsParams.Product> ids = new ArrayList<>();
        ids.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PlayBilling.PRODUCT_BASIC)
                .setProductType(BillingClient.ProductType.SUBS).build());
        ids.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PlayBilling.PRODUCT_PREMIUM)
                .setProductType(BillingClient.ProductType.SUBS).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ids).build();
        billing.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result,
                    QueryProductDetailsResult queryResult) {
                // On failure the cached products stay as they were, and any queued purchase stays
                // queued.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    postError(plainMessage(result.getResponseCode()));
                    return;
                }
                List<ProductDetails> list = queryResult != null
                        ? queryResult.getProductDetailsList() : null;
                // Cleared only after an OK response, so the map always mirrors the latest
                // successful query.
                products.clear();
                if (list != null) {
                    for (ProductDetails d : list) {
                        if (d == null || d.getProductId() == null) continue;
                        products.put(d.getProductId(), d);
                    }
                }
                // Both plans must be present. If either is missing, no products-ready event fires
                // and a queued purchase is not launched, even for the plan that did load.
                if (!products.containsKey(PRODUCT_BASIC)
                        || !products.containsKey(PRODUCT_PREMIUM)) {
                    postError("The monthly plans aren't set up in Google Play yet — "
                            + "the plans still need to be created in Play Console.");
                    return;
                }
                postProductsReady();
                // A purchase was requested before products loaded — open the sheet now
                if (pendingTier != 0 && pendingActivity != null) {
                    int tier = pendingTier;
                    boolean promo = pendingPromoOptIn;
                    Activity act = pendingActivity;
                    pendingTier = 0;
                    pendingActivity = null;
                    launchFlow(act, tier, promo);
                }
            }
        });
    }

    /** Start a purchase: opens Google's purchase sheet for the given plan. The
     *  entitlement is granted only after the purchase completes AND is acknowledged. */
    public void startPurchase(final Activity activity, final int tier, final boolean promoOptIn,
            final Listener cb) {
        // The callback becomes the shared listener for every later event, including products-ready
        // and grants from restore, until it is replaced.
        this.listener = cb;
        // Any tier other than 2 counts as tier 1; for example, 0 or 3 buys PRODUCT_BASIC.
        final int t = (tier == 2) ? 2 : 1;
        ensureConnected(new Runnable() {
            @Override
            public void run() {
                ProductDetails details = products.get(t == 2 ? PRODUCT_PREMIUM : PRODUCT_BASIC);
                if (details != null) {
                    launchFlow(activity, t, promoOptIn);
                } else {
                    // Products still loading — queue the purchase behind the query
                    pendingTier = t;
                    pendingPromoOptIn = promoOptIn;
                    pendingActivity = activity;
                    // Issues a fresh query rather than waiting on fetchProducts. When both plans
                    // arrive, queryProducts opens the sheet with the values just stored, unless
                    // another startPurchase overwrites them first.
                    queryProducts();
                }
            }
        });
    }

    /**
     * Checks its preconditions again because queryProducts also calls it, with an Activity stored
     * earlier.
     */
    private void launchFlow(Activity activity, int tier, boolean promoOptIn) {
        ProductDetails details = products.get(tier == 2 ? PRODUCT_PREMIUM : PRODUCT_BASIC);
        if (details == null || activity == null || billing == null) {
            postError("Google Play isn't ready yet — try again in a moment.");
            return;
        }
        // Only the first offer Play lists for the plan is used.
        String offerToken = baseOfferToken(details);
        if (offerToken == null) {
            postError("That plan has no price set up in Google Play yet.");
            return;
        }
        // Stored because Play's purchase callback carries no request context, so
        // handlePurchasesUpdated reads the opt-in from here.
        pendingPromoOptIn = promoOptIn; // read again when onPurchasesUpdated arrives

        ProductDetailsParams pdp = ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build();
        List<ProductDetailsParams> list = new ArrayList<>();
        list.add(pdp);
        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(list).build();
        // The purchase sheet is about to open; tell IntroGate this is an intentional
        // external flow.
        IntroGate.noteExternalFlow();
        // A non-OK code means the sheet never opened. OK only means it opened; the outcome arrives
        // later in handlePurchasesUpdated.
        BillingResult built = billing.launchBillingFlow(activity, flow);
        if (built.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            postError(plainMessage(built.getResponseCode()));
        }
        // Otherwise: wait for onPurchasesUpdated
    }

    /** The offer token of the plan's first subscription offer, or null if none */
    private static String baseOfferToken(ProductDetails details) {
        // An exception while reading the offers is treated like a plan with no offers.
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) return null;
            return offers.get(0).getOfferToken();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Play's purchase-sheet results */
    private void handlePurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancel and already-owned are checked before the generic non-OK branch, so each gets its
        // own outcome.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            postError("No charge was made — the payment was cancelled.");
            return;
        }
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already purchased — fetch and grant what's there
            restore(null);
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK) {
            postError(plainMessage(code));
            return;
        }
        // An OK result with no purchases produces no callback at all.
        if (purchases == null || purchases.isEmpty()) return;
        for (Purchase purchase : purchases) {
            // Every purchase in the batch gets the same opt-in value, the one stored by the last
            // launchFlow.
            handlePurchase(purchase, pendingPromoOptIn);
        }
    }

    /** Grant from a completed purchase — requires acknowledgement first */
    private void handlePurchase(final Purchase purchase, final boolean promoOptIn) {
        if (purchase == null) return;
        int state = purchase.getPurchaseState();
        if (state == Purchase.PurchaseState.PENDING) {
            postPending();
            return;
        }
        // States other than pending and purchased are ignored without notifying the listener.
        if (state != Purchase.PurchaseState.PURCHASED) return;

        // An unacknowledged purchase is granted only after Play confirms the acknowledgement. If
        // that fails, nothing is granted, and a later restore sees the purchase again and retries.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            billing.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        grantFromPurchase(purchase, promoOptIn);
                    } else {
                        postError("Google Play took the payment but the confirmation didn't "
                                + "finish — come back and it will be checked again.");
                    }
                }
            });
        } else {
            // Already acknowledged — grant directly
            grantFromPurchase(purchase, promoOptIn);
        }
    }

    /** Grant entitlement through the existing recurring path */
    private void grantFromPurchase(Purchase purchase, boolean promoOptIn) {
        // Products outside the two known ids are skipped without a callback.
        int tier = tierForProduct(purchase);
        if (tier == 0) return;
        // The id from beginCheckoutRecurring goes to grantRecurring with 0 as the third argument.
        // If the grant fails, nothing is saved or recorded and no callback fires.
        String pid = Unlimited.beginCheckoutRecurring(tier);
        if (!Unlimited.grantRecurring(appCtx, pid, 0, promoOptIn)) return;
        // Saved only after a successful grant, so savedPurchaseToken refers to the last granted
        // purchase.
        savePlayPurchase(purchase);
        try { // Admin statistics: product id + order id of the purchase
            java.util.List<String> products = purchase.getProducts();
            AdminStats.recordPlayPurchase(appCtx,
                    products != null && !products.isEmpty() ? products.get(0) : null,
                    purchase.getOrderId());
        } catch (Throwable ignored) { }
        // Statistics exceptions are swallowed above, so they cannot prevent this notification.
        postGranted(tier);
    }

    /**
     * Returns 0 for a null product list, unknown ids or any exception; callers treat 0 as nothing
     * to grant.
     */
    private static int tierForProduct(Purchase purchase) {
        try {
            List<String> products = purchase.getProducts();
            if (products == null) return 0;
            // Premium is checked first, so a purchase listing both ids counts as tier 2.
            if (products.contains(PRODUCT_PREMIUM)) return 2;
            if (products.contains(PRODUCT_BASIC)) return 1;
        } catch (Throwable ignored) { }
        return 0;
    }

    /**
     * Restore: query the user's subscriptions and re-grant the first purchased plan
     * through handlePurchase. Play installs only; does nothing when Unlimited is
     * already active.
     */
    public void restore(final Listener cb) {
        // Off Play installs it returns before connecting and never calls the callback.
        if (!InstallSource.isPlayInstall(appCtx)) return;
        ensureConnected(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build();
                billing.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result,
                            List<Purchase> purchases) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Query errors go only to the callback passed here, not to the shared
                            // listener, so restore(null) ends quietly on failure.
                            if (cb != null) postTo(cb, plainMessage(result.getResponseCode()));
                            return;
                        }
                        // No purchases, or an already active entitlement, ends the restore with no
                        // callback.
                        if (purchases == null || purchases.isEmpty()) return;
                        if (Unlimited.isActive(appCtx)) return; // already entitled
                        for (Purchase purchase : purchases) {
                            if (purchase == null) continue;
                            // Only the first purchased subscription with a known tier is handled.
                            // Its opt-in comes from Unlimited's stored value, since no purchase
                            // sheet is involved.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && tierForProduct(purchase) != 0) {
                                // The callback becomes the shared listener only when a grant is
                                // about to be attempted, and it then also receives later events.
                                if (cb != null) listener = cb;
                                handlePurchase(purchase, Unlimited.promoOptIn(appCtx));
                                return;
                            }
                        }
                    }
                });
            }
        });
    }

    private void savePlayPurchase(Purchase purchase) {
        try {
            String pid = null;
            List<String> products = purchase.getProducts();
            // Only the first product id is recorded.
            if (products != null && !products.isEmpty()) pid = products.get(0);
            SharedPreferences.Editor e = appCtx
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            // Null fields are skipped, leaving any value saved earlier under that key in place.
            // apply writes in the background.
            if (pid != null) e.putString(KEY_PRODUCT_ID, pid);
            if (purchase.getPurchaseToken() != null)
                e.putString(KEY_PURCHASE_TOKEN, purchase.getPurchaseToken());
            if (purchase.getOrderId() != null)
                e.putString(KEY_ORDER_ID, purchase.getOrderId());
            e.putLong(KEY_PURCHASE_TIME, purchase.getPurchaseTime());
            e.apply();
        } catch (Throwable ignored) { }
    }

    /** The saved Play purchase token, null if never recorded */
    public static String savedPurchaseToken(Context ctx) {
        // Any failure reading preferences returns null, the same as nothing recorded.
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_PURCHASE_TOKEN, null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The Play product id the user subscribed through, e.g. PRODUCT_PREMIUM;
     *  null if never recorded. */
    public static String savedProductId(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_PRODUCT_ID, null);
        } catch (Throwable t) {
            return null;
        }
    }

    // --- Listener delivery (main thread) ---

    /** Capture the listener in a final local when posting, so a later change of the
     *  `listener` field doesn't affect a delivery already queued. */
    private void postProductsReady() {
        // With no listener registered at this moment, the event is dropped, not held for a later
        // listener.
        final Listener l = listener;
        if (l == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                // Listener exceptions are caught here so they do not propagate onto the main
                // looper.
                try { l.onProductsReady(); } catch (Throwable ignored) { }
            }
        });
    }

    private void postGranted(final int tier) {
        final Listener l = listener;
        if (l == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                try { l.onPurchaseGranted(tier); } catch (Throwable ignored) { }
            }
        });
    }

    private void postPending() {
        final Listener l = listener;
        if (l == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                try { l.onPurchasePending(); } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * postError addresses the shared listener; restore uses postTo directly to reach its own
     * callback instead.
     */
    private void postError(String message) {
        Listener l = listener;
        if (l == null) return;
        postTo(l, message);
    }

    private void postTo(final Listener target, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                try { target.onError(message); } catch (Throwable ignored) { }
            }
        });
    }

    /** Play billing response codes as one plain sentence */
    private static String plainMessage(int code) {
        // Several connection-level codes share one retry sentence. Any unlisted code, including
        // OK, falls to the generic default.
        switch (code) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "No charge was made — the payment was cancelled.";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
                return "Google Play couldn't be reached. Check your connection and try again.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "That plan isn't available in Google Play right now.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Google Play isn't set up for this plan yet — "
                        + "the plan still needs to be created in Play Console.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "This phone doesn't support Google Play subscriptions.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Google Play billing isn't available on this phone.";
            default:
                return "Google Play couldn't finish that — try again.";
        }
    }
}
