/*
 * Two static flags, true from start; set false before the settings screen is built, they hide its
 * premium and rate rows.
 */
package com.hammerdrill.islik2;

import android.app.Application;

/**
 * The application, with the flags that show rows of the settings screen.
 */
public class App extends Application {
    public static boolean showRateRow = true;
    public static boolean showPremiumRow = true;
}
