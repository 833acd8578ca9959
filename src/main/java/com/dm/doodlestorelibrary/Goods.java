/*
 * Pairs a SKU with the delivery step each subclass runs when a purchase of it succeeds.
 */
package com.dm.doodlestorelibrary;

import com.android.billingclient.api.Purchase;

public abstract class Goods {
    String sku;

    public Goods(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public abstract void onPurchaseSuccess(Purchase purchase);
}
