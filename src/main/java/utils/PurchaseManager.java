/*
 * Sends everything for the single product id "premium" to Billing: a price lookup through a
 * callback, a purchase that posts a PurchaseEvent on the default EventBus when Billing reports
 * success, and an ownership check.
 */
package utils;

import android.app.Activity;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import billing.Billing;

public class PurchaseManager {
    public static final String PRODUCT = "premium";
    private static final PurchaseManager instance = new PurchaseManager();

    public interface PriceCallback {
        void onPrice(String price);
    }

    public static class PurchaseEvent {
    }

    /**
     * The context is unused; every caller gets one shared instance.
     */
    public static PurchaseManager getInstance(Context context) {
        return instance;
    }

    public void fetchPrice(PriceCallback callback) {
        String price = Billing.price(PRODUCT);
        // A null price reaches the callback as "ERR", so the callback never receives null.
        callback.onPrice(price == null ? "ERR" : price);
    }

    public void purchase(Activity activity) {
        // When Billing returns false, no event is posted.
        if (Billing.purchase(activity, PRODUCT)) EventBus.getDefault().post(new PurchaseEvent());
    }

    public boolean isPremium() {
        return Billing.owns(PRODUCT);
    }
}
