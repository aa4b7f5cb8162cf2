// Billing stand-in (own code, written for PremiumActivity's needs; no billing library is served here, and none was copied or recalled).
// It always answers unpaid: nothing is ever purchased and a purchase always finishes unpaid.
// Nothing in the app can make it paid.
package com.example.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static BillingClient sInstance;

    protected BillingClient() {
    }

    /** The shared instance. */
    public static synchronized BillingClient getInstance(Context context) {
        if (sInstance == null)
            sInstance = new BillingClient();
        return sInstance;
    }

    public boolean isPurchased(String sku) {
        return false;
    }

    /** Reports, on the main looper, that the purchase of sku finished unpaid. */
    public void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, false);
            }
        });
    }
}
