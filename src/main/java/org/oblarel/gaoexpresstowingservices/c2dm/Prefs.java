/*
 * Returns the app-private CTP_PREFS preferences that hold the registration ID and the notification
 * ids used in this package.
 */
package org.oblarel.gaoexpresstowingservices.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("CTP_PREFS", Context.MODE_PRIVATE);
    }
}
