package com.hammerdrill.islik2;

import android.app.Application;

/**
 * The application. d shows the rate row and e the premium row of the settings screen.
 */
public class App extends Application {
    public static boolean d = true;
    public static boolean e = true;
}
