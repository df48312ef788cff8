package com.syrarel.beerlocker;

import android.content.Context;
import android.util.Log;

/** Writes the app's debug and error lines to Android's log, tagged with the package name. */
public class LoggerHelper {

    public static void dg(Context context, String message) {
        Log.d(context.getPackageName(), message);
    }

    public static void er(Context context, String message) {
        Log.e(context.getPackageName(), message);
    }
}
