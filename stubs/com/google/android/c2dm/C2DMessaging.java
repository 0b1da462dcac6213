/*
 * Stand-in for the client side of Google's C2DM push service, which is gone and is not rebuilt:
 * register answers as the service would, with a registration id it makes, and the id the
 * receiver keeps is read back here.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class C2DMessaging {

    private static final String KEY = "registration_id";

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY, "");
    }

    /**
     * Answers at once with a random id, where the real one asks Google's service.
     */
    public static void register(Context context, String sender) {
        Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION);
        answer.addCategory(context.getPackageName());
        answer.setPackage(context.getPackageName());
        answer.putExtra(KEY, UUID.randomUUID().toString());
        context.sendBroadcast(answer);
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("c2dm_stand_in", Context.MODE_PRIVATE);
    }
}
