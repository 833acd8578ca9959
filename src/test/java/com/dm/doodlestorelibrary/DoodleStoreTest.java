/*
 * Robolectric tests of DoodleStore over the stub BillingClient. Its static catalogue decides which
 * SKUs get prices, and its purchase flow never takes payment. Each test builds a store with a
 * fresh RSA public key and two goods: gem, which is priced, and coin, which is not. events records
 * listener calls and deliveries in order, and pay injects a signed purchase straight into the
 * shared BillingDataSource.
 */
package com.dm.doodlestorelibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoodleStoreTest {
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    private final Goods gem = goods("gem");
    private final Goods coin = goods("coin");
    /**
     * The store gets the public key as Base64 X.509 bytes, the form isSignatureValid decodes; pay
     * signs with the private half.
     */
    private final DoodleStore store = new DoodleStore(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), gem, coin);

    public DoodleStoreTest() throws Exception {
        BillingClient.catalogue.put("gem", "$0.99");
        DoodleStore.setPurchaseFinishedListener(new DoodleStore.PurchaseFinishedListener() {
            @Override
            public void onPurchaseSuccess() {
                events.add("success");
            }

            @Override
            public void onPurchaseFail(String errMsg) {
                events.add(errMsg);
            }
        });
    }

    @After
    public void closeStore() {
        // catalogue and the start-consume listener are static, so each is reset here to keep the
        // tests apart.
        store.onDestroy();
        BillingClient.catalogue.clear();
        DoodleStore.setInAppBillingStartConsumeListener(null);
    }

    private Goods goods(final String sku) {
        return new Goods(sku) {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                events.add("delivered " + sku);
            }
        };
    }

    /** The test's paid path: hands the data source a purchase of gem signed as Play signs it. */
    private void pay(KeyPair signer) throws Exception {
        // With no purchaseState field, the stub Purchase reads as PURCHASED.
        String json = "{\"productIds\":[\"gem\"],\"purchaseToken\":\"token-1\"}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes());
        Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
        // The null arguments work only because an instance already exists. With none, the
        // constructor's Arrays.asList(null) throws, so pay must follow store.onCreate.
        BillingDataSource.getInstance(null, null, null, null, null).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Arrays.asList(purchase));
    }

    @Test
    public void buyWithoutPaymentFailsAndReportCodesExplain() {
        assertEquals(10004, store.getBillingReportCode(gem));
        store.onCreate(activity);
        // coin has no catalogue price, so buy toasts code 10003 instead of launching a flow.
        store.buy(coin);
        assertEquals("Not support, sorry! code=10003", ShadowToast.getTextOfLatestToast());
        // The stub flow answers USER_CANCELED with its debug message, which reaches onPurchaseFail
        // as the error text.
        store.buy(gem);
        assertEquals(Arrays.asList("Unpaid: the billing stand-in takes no payment"), events);
        BillingDataSource.getInstance(null, null, null, null, null).onBillingServiceDisconnected();
        assertEquals(10001, store.getBillingReportCode(gem));
    }

    @Test
    public void onlyVerifiedPurchaseIsConsumedAndDelivered() throws Exception {
        store.onCreate(activity);
        // With a foreign key, the finished listener still logs success, but the bad signature
        // stops both consume and delivery.
        pay(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        assertEquals(Arrays.asList("success"), events);
        // With the right key and no start-consume listener, the store consumes at once. The stub
        // answers before pay returns, so delivery follows.
        pay(keys);
        assertEquals(Arrays.asList("success", "success", "delivered gem"), events);
    }

    @Test
    public void startConsumeListenerDecidesWhenToConsume() throws Exception {
        List<Purchase> waiting = new ArrayList<>();
        // The listener only collects the purchase, so it waits. The store reports 10002 until
        // consumePurchase, then 0.
        DoodleStore.setInAppBillingStartConsumeListener(waiting::add);
        store.onCreate(activity);
        pay(keys);
        assertEquals(10002, store.getBillingReportCode(gem));
        store.consumePurchase(waiting.get(0));
        assertEquals(Arrays.asList("success", "delivered gem"), events);
        assertEquals(0, store.getBillingReportCode(gem));
    }

    @Test
    public void setUpGivesPricesUntilDestroyed() {
        assertEquals("", store.getPrice(gem));
        store.onCreate(activity);
        // In the stub, setup finishes inside onCreate, so gem's price is already there.
        assertEquals("$0.99", store.getPrice(gem));
        assertEquals("", store.getPrice(coin));
        store.onResume();
        store.onDestroy();
        // After onDestroy the price reads empty, and buy only toasts 10004.
        assertEquals("", store.getPrice(gem));
        store.buy(gem);
        assertEquals("Not support, sorry! code=10004", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), events);
    }
}
