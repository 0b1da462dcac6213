/*
 * Handles push events from the C2DM base receiver. Incoming messages become notifications.
 * Registration changes go to DeviceRegister, which reports them to the server on a background
 * thread. The registration ID comes from the platform when the device registers, and is read back
 * from the preferences that DeviceRegister fills when it unregisters.
 */
package org.oblarel.gaoexpresstowingservices.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;

import org.oblarel.gaoexpresstowingservices.R;

public class C2DMReceiver extends C2DMBaseReceiver {

    public C2DMReceiver() {
		super(DeviceRegister.SENDER_ID);
        
	}


	@Override
	protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A message with no extras is dropped and no notification is shown.
        if(extras != null){
            String message = extras.getString("message");
            String url = extras.getString("url");
            Log.d("C2DM", "message received: " + message);
            Intent notificationIntent;
            // A non-empty url makes the notification open that address; a missing or empty one
            // opens the main web activity instead.
            if(!TextUtils.isEmpty(url)){
                notificationIntent = LauncherUtils.getLaunchIntent(context, url);
                Log.d("C2DM", "url received: " + url);
            }
            else{
                notificationIntent = LauncherUtils.getLaunchIntent(context);
            }
            LauncherUtils.generateNotification(context, message, context.getString(R.string.app_name), notificationIntent);
        }
	}

	
	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM", "Error: " + errorId);
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
        Log.d("C2DM", "registrationId: " + registrationId);
        // This only starts a background thread and returns, so the base class handling below runs
        // before the server has answered.
        DeviceRegister.registerWithServer(context, registrationId);
        Log.d("C2DM", "registrationId: ");
        super.onRegistered(context, registrationId);
	}

	
	@Override
	public void onUnregistered(Context context) {
        //get registrationId from shared preferences
        SharedPreferences settings = Prefs.get(context);
        // This is null if the server never confirmed registration, because DeviceRegister stores
        // the ID only after a non-null reply.
        String registrationId = settings.getString("deviceRegistrationID", null);
        DeviceRegister.unregisterWithServer(context, registrationId);
        super.onUnregistered(context);
    }



}
