/*
 * Keeps one BillingClient per app in a singleton that receives every billing callback itself. A
 * successful connection starts price lookups and a query of owned in-app purchases. New and
 * queried purchases then pass one filter on state, signature and auto-consume SKU, and the
 * consume-start listener decides when doConsumePurchase runs. purchasesToConsume is shared by that
 * filter, canPurchase and the consume answer. setListener must be called before any purchase
 * arrives.
 */
package com.dm.doodlestorelibrary;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingDataSource implements BillingClientStateListener, PurchasesUpdatedListener,
        SkuDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {
    private static BillingDataSource instance;

    private final BillingClient billingClient;
    private final String[] knownInappSkus;
    private final String[] knownSubscriptionSkus;
    /**
     * Arrays.asList throws on a null array, so autoConsumeSkus must be non-null when an instance
     * is built.
     */
    private final List<String> knownAutoConsumeSkus;
    private final String base64EncodedPublicKey;
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Maps purchase token to purchase. An entry lasts from hand-off or a consume request until the
     * consume answer removes it, whatever that answer's result.
     */
    private final Map<String, Purchase> purchasesToConsume = new HashMap<>();
    private boolean billingSetupComplete;
    /**
     * 10000 until setup stores Play's response code; a disconnect sets 10001.
     */
    private int billingReportCode = 10000;

    private OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
    private OnConsumeStartListener onConsumeStartListener;
    private OnConsumeFinishedListener onConsumeFinishedListener;

    /**
     * The arguments count only when the instance is built. While one exists they are ignored, even
     * if null, until destory clears it.
     */
    public static BillingDataSource getInstance(Application application, String[] knownInappSkus, String[] knownSubscriptionSkus, String[] autoConsumeSkus, String base64EncodedPublicKey) {
        if (instance == null)
            instance = new BillingDataSource(application, knownInappSkus, knownSubscriptionSkus, autoConsumeSkus, base64EncodedPublicKey);
        return instance;
    }

    /**
     * startConnection comes last because a setup callback that arrives before it returns already
     * uses billingClient and the SKU arrays.
     */
    private BillingDataSource(Application application, String[] knownInappSkus, String[] knownSubscriptionSkus, String[] autoConsumeSkus, String base64EncodedPublicKey) {
        this.knownInappSkus = knownInappSkus;
        this.knownSubscriptionSkus = knownSubscriptionSkus;
        this.knownAutoConsumeSkus = Arrays.asList(autoConsumeSkus);
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    public void setListener(OnIabPurchaseFinishedListener onIabPurchaseFinishedListener, OnConsumeStartListener onConsumeStartListener, OnConsumeFinishedListener onConsumeFinishedListener) {
        this.onIabPurchaseFinishedListener = onIabPurchaseFinishedListener;
        this.onConsumeStartListener = onConsumeStartListener;
        this.onConsumeFinishedListener = onConsumeFinishedListener;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        billingReportCode = billingResult.getResponseCode();
        billingSetupComplete = billingReportCode == BillingClient.BillingResponseCode.OK;
        if (billingSetupComplete) {
            querySkuDetails(BillingClient.SkuType.INAPP, knownInappSkus);
            querySkuDetails(BillingClient.SkuType.SUBS, knownSubscriptionSkus);
            // resume runs after the flag is set, since it does nothing while the flag is false.
            resume();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        billingSetupComplete = false;
        billingReportCode = 10001;
    }

    public boolean IsBillingSetupComplete() {
        return billingSetupComplete;
    }

    public int BillingReportCode() {
        return billingReportCode;
    }

    private void querySkuDetails(String skuType, String[] skus) {
        if (skus != null)
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(skuType).setSkusList(Arrays.asList(skus)).build(), this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // The result code is not checked; each returned SKU is stored, replacing any earlier
        // details for it.
        if (skuDetailsList != null)
            for (SkuDetails skuDetails : skuDetailsList)
                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }

    public boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }

    public String getSkuPrice(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        // An unknown SKU, or one whose details have not arrived, gives an empty string rather than
        // null.
        return skuDetails == null ? "" : skuDetails.getPrice();
    }

    public boolean canPurchase(String sku) {
        // Example: once token-1 for gem is tracked, canPurchase("gem") is false until
        // onConsumeResponse removes token-1.
        for (Purchase purchase : purchasesToConsume.values())
            if (purchase.getSkus().contains(sku))
                return false;
        return true;
    }

    public void launchBillingFlow(Activity activity, String sku, String obfuscatedAccountId, String obfuscatedProfileId) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(sku))
                .setObfuscatedAccountId(obfuscatedAccountId).setObfuscatedProfileId(obfuscatedProfileId).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The finished listener hears every update, whatever its result and even with null
        // purchases; the filter then drops non-OK results.
        onIabPurchaseFinishedListener.onIabPurchaseFinished(billingResult, purchases);
        onQueryPurchasesResponse(billingResult, purchases);
    }

    /** Hands each verified purchase of SKUs to consume to the consume-start listener, once. */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        for (Purchase purchase : purchases) {
            // The checks stop at the first failure, so put runs only for a fully checked purchase,
            // and put returns null only for a new token. If token-1 arrives twice, it is handed
            // off only once. containsAll is true for a purchase with no SKUs.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)
                    && knownAutoConsumeSkus.containsAll(purchase.getSkus())
                    && purchasesToConsume.put(purchase.getPurchaseToken(), purchase) == null)
                onConsumeStartListener.onConsumeStart(purchase);
        }
    }

    /** Play signs a purchase's original JSON with SHA1withRSA. */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            // Any exception, such as bad Base64, a bad key or a null signature, is printed and
            // counts as invalid.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT))));
            signature.update(purchase.getOriginalJson().getBytes());
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void doConsumePurchase(Purchase purchase) {
        // Tracking the token first lets onConsumeResponse find purchases that never came through
        // the filter.
        purchasesToConsume.put(purchase.getPurchaseToken(), purchase);
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), this);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Removal happens whatever the result. A failed consume therefore frees the SKU for
        // canPurchase and lets a later query hand the same token off again.
        Purchase purchase = purchasesToConsume.remove(purchaseToken);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null)
            onConsumeFinishedListener.onConsumeFinished(purchase);
    }

    /** Checks again for purchases made while away. */
    public void resume() {
        // Subscriptions are not queried here.
        if (billingSetupComplete)
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    public void destory() {
        // Only the static reference is cleared; the next getInstance builds a new client from the
        // arguments it is then given.
        billingClient.endConnection();
        instance = null;
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    /**
     * The purchase is already tracked when this is called; passing it to doConsumePurchase starts
     * the consume.
     */
    public interface OnConsumeStartListener {
        void onConsumeStart(Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase);
    }
}
