/*
 * Stand-in for the client side of Google's C2DM push service, which is gone and is not rebuilt:
 * a receiver that hands the push intents to the app's callbacks.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * The library's class is an IntentService; this one handles each intent straight in onReceive.
 */
public abstract class C2DMBaseReceiver extends BroadcastReceiver {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** The sender is the one the app names to C2DMessaging.register; the stand-in needs no copy. */
    public C2DMBaseReceiver(String senderId) {
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
        C2DMessaging.setRegistrationId(context, registrationId);
    }

    public void onUnregistered(Context context) {
        C2DMessaging.setRegistrationId(context, "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String registrationId = intent.getStringExtra("registration_id");
            if (error != null) {
                onError(context, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else if (registrationId != null) {
                try {
                    onRegistered(context, registrationId);
                } catch (IOException e) {
                    Log.e("C2DM", "registration failed", e);
                }
            }
        }
    }
}
