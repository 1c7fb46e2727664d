// Stand-in for Play Billing's BillingClient: connects, owns nothing unless a test calls setTestPurchase, offers each product, buys nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static String testPurchaseSku;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the product a later purchase query reports as bought (null: none). */
    public static void setTestPurchase(String sku) {
        testPurchaseSku = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, whereas the real client
        // can fail or lose its connection.
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        // skuType is ignored, and the result holds only the test product, not real store
        // purchases.
        if (testPurchaseSku != null) purchases.add(new Purchase(testPurchaseSku));
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails());
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no purchase screen: unlike Play Billing, every flow ends with USER_CANCELED and
        // null purchases.
        post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }
}
