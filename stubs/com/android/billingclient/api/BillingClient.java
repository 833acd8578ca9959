// Stand-in for the Play Billing Library (see README).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /** The store owner's products, SKU to price. */
    public static final Map<String, String> catalogue = new HashMap<>();

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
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

    public void startConnection(BillingClientStateListener listener) {
        // Reports OK before startConnection returns, whereas the library connects to Play
        // asynchronously.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList())
            if (catalogue.containsKey(sku))
                skuDetailsList.add(new SkuDetails(sku, catalogue.get(sku)));
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), skuDetailsList);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // Always answers with an empty list, unlike the library, which returns the account's
        // purchases.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Never opens a purchase screen: it always answers USER_CANCELED with null purchases,
        // where the library shows Play's flow.
        purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED)
                .setDebugMessage("Unpaid: the billing stand-in takes no payment").build(), null);
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
    }
}
