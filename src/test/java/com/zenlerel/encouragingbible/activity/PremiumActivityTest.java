/*
 * Robolectric tests that the premium screen shows both prices, refuses a buy that the billing
 * client does not confirm, and hides the banner on another screen once a buy succeeds. setUp saves
 * the static BillingClient instance by reflection before both screens are created. A test may swap
 * in its own client, and tearDown puts the saved one back and sets BaseActivity.PREMIUM_PURCHASED
 * to true. The banner is read from the image screen, which is built first.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.example.billing.BillingClient;
import com.google.android.gms.ads.AdView;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private Field mBilling;
    private Object mSavedBilling;
    private ImageActivity mImageActivity;
    private PremiumActivity mPremiumActivity;

    @Before
    public void setUp() throws Exception {
        mBilling = BillingClient.class.getDeclaredField("sInstance");
        mBilling.setAccessible(true);
        // The current value is kept so that a client swapped in by a test is undone in tearDown.
        mSavedBilling = mBilling.get(null);
        // a screen with a banner, and the premium screen opened from its menu
        mImageActivity = Robolectric.setupActivity(ImageActivity.class);
        mPremiumActivity = Robolectric.setupActivity(PremiumActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        mBilling.set(null, mSavedBilling);
        BaseActivity.PREMIUM_PURCHASED = true;
    }

    private View banner() {
        return mImageActivity.findViewById(R.id.adView);
    }

    @Test
    public void showsBothPricesAndAnUnpaidBuyIsRefusedAndTheBannerShows() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        String monthly = ((Button) mPremiumActivity.findViewById(R.id.monthly_button)).getText().toString();
        String yearly = ((Button) mPremiumActivity.findViewById(R.id.yearly_button)).getText().toString();
        // Each button's label must contain the price the session holds, not equal it.
        assertTrue(monthly.contains(session.getMonthlyPremiumPrice()));
        assertTrue(yearly.contains(session.getYearlyPremiumPrice()));

        mPremiumActivity.findViewById(R.id.monthly_button).performClick();
        // Idling the main looper runs whatever the click queued before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // With the billing client left as saved, the buy fails. The test expects an error toast,
        // no purchase flag in memory or in the session, and a banner that stays shown and loaded.
        assertEquals(mPremiumActivity.getString(R.string.buy_premium_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BaseActivity.PREMIUM_PURCHASED);
        assertFalse(session.isPremiumPurchased());
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertTrue(((AdView) banner()).isLoaded());
    }

    @Test
    public void aPaidBuyHidesTheBanner() throws Exception {
        // The action is the package name plus .PREMIUM_PURCHASED. Sending purchased=false first
        // shows that the banner stays visible for an unpaid message.
        Intent unpaid = new Intent(mImageActivity.getPackageName() + ".PREMIUM_PURCHASED").putExtra("purchased", false);
        mImageActivity.sendBroadcast(unpaid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner().getVisibility());

        // This client confirms every sku as purchased, but only on a later main-looper turn, which
        // the idle call below runs.
        mBilling.set(null, new BillingClient() {
            @Override
            public void purchase(Activity activity, final String sku, final PurchaseListener listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseFinished(sku, true);
                    }
                });
            }
        });
        mPremiumActivity.findViewById(R.id.yearly_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The banner on the other screen goes away, and the purchase is recorded both in the
        // static flag and in the session.
        assertEquals(View.GONE, banner().getVisibility());
        assertTrue(BaseActivity.PREMIUM_PURCHASED);
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isPremiumPurchased());
    }
}
