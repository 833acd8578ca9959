/*
 * Connects an Activity to a BillingDataSource so the app can sell a fixed set of Goods. The
 * constructor records the goods and their SKUs. onCreate builds the data source and registers
 * three callbacks, and buy checks readiness through getBillingReportCode before launching the
 * billing flow. Purchase results go to a static PurchaseFinishedListener. A purchase about to be
 * consumed goes to a static InAppBillingStartConsumeListener, or is consumed at once when none is
 * set, and when consumption finishes every matching Goods is told. onCreate must run before buy,
 * and after onDestroy, buy reports billingReportCode_Null and getPrice returns an empty string.
 */
package com.dm.doodlestorelibrary;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class DoodleStore {
    private static final String TAG = "DoodleStore";
    String base64EncodedPublicKey;
    private String[] goodsSkus;
    private Goods[] goodsArray;
    private BillingDataSource billingDataSource;
    Activity activity;

    /**
     * Same values as BillingClient's response codes; only OK is compared below, against
     * BillingResult.getResponseCode().
     */
    int SERVICE_TIMEOUT = -3;
    int FEATURE_NOT_SUPPORTED = -2;
    int SERVICE_DISCONNECTED = -1;

    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;


    /**
     * Codes that getBillingReportCode can return, numbered from 10000, clear of the response codes
     * above.
     */
    int billingReportCode_NotSetup = 10000;
    int billingReportCode_Disconnect = 10001;
    int billingReportCode_CanNotPurchase = 10002;
    int billingReportCode_NoSkuDetails = 10003;
    int billingReportCode_Null = 10004;

    /**
     * Static, so these listeners are shared by every DoodleStore instance and stay set after one
     * is destroyed.
     */
    static PurchaseFinishedListener purchaseFinishedListener;
    static InAppBillingStartConsumeListener inAppBillingStartConsumeListener;

    public static void setInAppBillingStartConsumeListener(InAppBillingStartConsumeListener inAppBillingStartConsumeListener) {
        DoodleStore.inAppBillingStartConsumeListener = inAppBillingStartConsumeListener;
    }

    public static void setPurchaseFinishedListener(PurchaseFinishedListener purchaseFinishedListener) {
        DoodleStore.purchaseFinishedListener = purchaseFinishedListener;
    }

    public DoodleStore(String base64EncodedPublicKey, Goods... goodsArray) {
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        // The clone stops later changes to the caller's array from changing this list, but the
        // Goods objects themselves are shared; with no goods both arrays are empty.
        this.goodsArray = goodsArray.clone();
        goodsSkus = new String[goodsArray.length];
        for (int i = 0; i < goodsArray.length; i++)
            goodsSkus[i] = goodsArray[i].sku;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
        billingDataSource = BillingDataSource.getInstance(activity.getApplication(), goodsSkus, null, goodsSkus, base64EncodedPublicKey);
        // The three listener fields are already set here, because field initializers run before
        // any constructor body.
        billingDataSource.setListener(onIabPurchaseFinishedListener, onConsumeStartListener, onConsumeFinishedListener);
    }

    public void consumePurchase(Purchase purchase){
        billingDataSource.doConsumePurchase(purchase);
    }

    public void buy(Goods goods) {
        buy(goods, "", "");
    }

    public void buy(Goods goods, String str, String extra) {
        // Any non-zero code stops the purchase; for example, 10003 (details for the SKU not
        // loaded) shows a toast ending in "code=10003".
        int code = getBillingReportCode(goods);
        if (code != 0) {
            complain("Not support, sorry! code=" + code);
            return;
        }
        Log.i(TAG, "start purchase");
        billingDataSource.launchBillingFlow(activity, goods.getSku(), str, extra);
    }

    public int getBillingReportCode(Goods goods) {
        if (billingDataSource == null)
            return billingReportCode_Null;
        // Before setup completes, the data source supplies its own report code instead.
        if (!billingDataSource.IsBillingSetupComplete())
            return billingDataSource.BillingReportCode();
        if (!billingDataSource.hasSkuDetails(goods.getSku()))
            return billingReportCode_NoSkuDetails;
        if (!billingDataSource.canPurchase(goods.getSku()))
            return billingReportCode_CanNotPurchase;
        // Zero means ready, which is the value buy tests for.
        return 0;
    }

    public String getPrice(Goods goods) {
        if (billingDataSource == null)
            return "";
        return billingDataSource.getSkuPrice(goods.getSku());
    }

    BillingDataSource.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new BillingDataSource.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases) {
            if (purchaseFinishedListener != null) {
                // Any code other than OK, including USER_CANCELED (1), counts as a failure and
                // passes on the debug message; the purchases list is not read, and nothing is
                // reported without a listener.
                if (result.getResponseCode() == OK) {
                    purchaseFinishedListener.onPurchaseSuccess();
                } else {
                    purchaseFinishedListener.onPurchaseFail(result.getDebugMessage());
                }
            }
        }
    };

    BillingDataSource.OnConsumeStartListener onConsumeStartListener = new BillingDataSource.OnConsumeStartListener() {
        @Override
        public void onConsumeStart(Purchase purchase) {
            // When an app listener is set, it receives the purchase; otherwise the purchase is
            // consumed here straight away.
            if (inAppBillingStartConsumeListener != null)
                inAppBillingStartConsumeListener.onInAppBillingStartConsume(purchase);
            else
                consumePurchase(purchase);
        }
    };

    BillingDataSource.OnConsumeFinishedListener onConsumeFinishedListener = new BillingDataSource.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase) {
            // A purchase can list several SKUs, so each Goods whose SKU it contains is notified,
            // and SKUs not in goodsArray are ignored.
            for (Goods goods : goodsArray) {
                if (purchase.getSkus().contains(goods.getSku()))
                    goods.onPurchaseSuccess(purchase);
            }
        }
    };

    public void onResume() {
        if (billingDataSource != null) {
            billingDataSource.resume();
        }
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying DoodleStore");
        if (billingDataSource != null) {
            billingDataSource.destory();
        }
        // Clearing the field makes getBillingReportCode return billingReportCode_Null and getPrice
        // return an empty string afterwards.
        billingDataSource = null;
    }

    void complain(String message) {
        Log.e(TAG, "****Error: " + message);
        alert(message);
    }

    void alert(String message) {
        // Before onCreate sets activity no toast is shown, and an exception from the toast is
        // printed rather than thrown.
        try {
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PurchaseFinishedListener {
        public void onPurchaseSuccess();

        public void onPurchaseFail(String errMsg);
    }


    public interface InAppBillingStartConsumeListener {
        public void onInAppBillingStartConsume(Purchase purchase);
    }
}
