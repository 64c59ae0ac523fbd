package billing;

import android.app.Activity;

/**
 * Stand-in for the store's billing service, which can't be had here. It knows the product's price
 * and takes no payment: every purchase stays unpaid.
 */
public final class Billing {
    private static boolean paid;
    private static boolean owned;

    public static String price(String product) {
        return "premium".equals(product) ? "US$1.99" : null;
    }

    public static boolean purchase(Activity activity, String product) {
        owned |= paid;
        return paid;
    }

    public static boolean owns(String product) {
        return owned;
    }
}
