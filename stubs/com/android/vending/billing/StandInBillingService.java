/*
 * Plain stand-in for Google Play's billing service, which is not rebuilt here. It answers unpaid:
 * it lists no purchase and its buy intent grants nothing. Only a test's own markBought call makes
 * a product owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub
{
    private final Context context;
    private final ArrayList<String> bought = new ArrayList<String>();

    public StandInBillingService(Context context)
    {
        this.context = context;
    }

    public void markBought(String sku)
    {
        bought.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle purchases = new Bundle();
        purchases.putInt("RESPONSE_CODE", 0);
        // Only the item list is filled, and the version and type are ignored; Google Play also
        // returns INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST.
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(bought));
        return purchases;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", 0);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }
}
