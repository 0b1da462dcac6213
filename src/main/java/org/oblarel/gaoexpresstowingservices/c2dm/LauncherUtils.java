/*
 * Builds the intents and notifications shown for push messages and for a media player, plus a
 * location-retrieval notification and a one-off notification sound. Push notifications take ids
 * from a preferences counter that wraps within PUSH_NOTIFICATION_SLOTS, so up to 32 can be visible
 * before the oldest id is reused. The player notification keeps one stored id, by default the slot
 * just past that range, so its updates replace each other without touching push notifications.
 * Every notification is built by one method that sets the text, icon, optional sound and tap
 * action.
 */
package org.oblarel.gaoexpresstowingservices.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.oblarel.gaoexpresstowingservices.R;
import org.oblarel.gaoexpresstowingservices.WebAppActivity;

public class LauncherUtils {
    /**
     * Preferences key holding the player notification's id.
     */
    public static final String PLAY_NOTIFICATION_ID = "playNotificationID";
    public static final int ONGOING_NOTIFICATION = 1;
    /**
     * Mode values for generatePlayNotification; STATE_STOP removes the notification instead of
     * showing one.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_PAUSE =3;
    public static final int STATE_STOP = 4;
    // push notifications rotate through ids 0 to PUSH_NOTIFICATION_SLOTS - 1; the player takes the next id
    private static final int PUSH_NOTIFICATION_SLOTS = 32;
    
    
    
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, WebAppActivity.class);
    }

    public static Intent getLaunchIntent(Context context, String url) {
        Intent intent;
        // Only URLs starting with the app's own server address open inside WebAppActivity, passed
        // as the open_url extra. Any other URL goes to whichever app handles ACTION_VIEW for it.
        if(url.startsWith("http://appmaker.example")){
            //push come from our web server
            intent = new Intent(context, WebAppActivity.class);
            intent.putExtra("open_url", url);
        }
        else{
            //push come from different server, an we can't distinguish it
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }
        return intent;
    }
	
	private static Notification getNotificationWithView(Context context, String msg, String title, Intent intent) {
		Log.i("LOG", "getnotificationWithView");
        // Icon 0 selects the launcher icon, and false keeps the default notification sound.
        return getNotificationWithView(context, msg, title, intent, 0, false);
	}

    private static Notification getNotificationWithView(Context context, String msg, String title, Intent intent, int icon, boolean silent) {
        Log.i("LOG", "notification");
        int notificationIcon = icon;

        // 0 means no icon was given, so the launcher icon is used instead.
        if (icon == 0){
            notificationIcon = R.drawable.ic_launcher;
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setTicker(title);
        mBuilder.setContentText(msg);
        mBuilder.setContentTitle(title);
        mBuilder.setSmallIcon(notificationIcon);
        // Silent notifications, used by the player, get no sound so each mode change stays quiet.
        if (!silent){
            mBuilder.setSound(soundUri);
        }
        // The notification is removed when tapped.
        mBuilder.setAutoCancel(true);

        // A request code per target, so that updating one notification's extras leaves the others' alone
        PendingIntent contentIntent = PendingIntent.getActivity(context, intent.toUri(0).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        
        return mBuilder.build();
    }
	
	public static void generateNotification(Context context, String msg, String title, Intent intent) {
		
		//get notification id
		SharedPreferences settings = Prefs.get(context);
		// Starts at 0 when nothing has been stored yet.
		int notificatonID = settings.getInt("notificationID", 0);
				
		//show notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getNotificationWithView(context, msg, title, intent);
        // Posting under an id already in use replaces the older notification with that id.
        nm.notify(notificatonID, notification);
        
        //save new notification id
        SharedPreferences.Editor editor = settings.edit();
        // Wraps the counter; for example, after id 31 the next stored id is (31 + 1) % 32 = 0.
        editor.putInt("notificationID", (notificatonID + 1) % PUSH_NOTIFICATION_SLOTS);
        editor.commit();
	}

    public static void generatePlayNotification(Context context, int mode, Intent intent) {

        //get notification id
        SharedPreferences settings = Prefs.get(context);
        // Defaults to 32, one past the push range of 0 to 31, so the player never collides with a
        // push notification.
        int notificatonID = settings.getInt(PLAY_NOTIFICATION_ID, PUSH_NOTIFICATION_SLOTS);

        //show notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int modeIcon = android.R.drawable.ic_media_play;
        int messageID = R.string.notification_playing;
        // A mode not listed here keeps the playing icon and text set above.
        switch (mode) {
            case STATE_LOADING:
                modeIcon = android.R.drawable.stat_sys_download;
                messageID = R.string.notification_loading;
                break;
            case STATE_PLAY:
                modeIcon = android.R.drawable.ic_media_play;
                messageID = R.string.notification_playing;
                break;
            case STATE_PAUSE:
                modeIcon = android.R.drawable.ic_media_pause;
                messageID = R.string.notification_paused;
                break;
            case STATE_STOP:
                // Stop cancels the stored id and returns before anything is saved.
                nm.cancel(notificatonID);
                return;

        }

        String msg = context.getString(R.string.notification_radio_info);
        String title = context.getString(messageID);
        // Passes silent as true so mode updates play no sound.
        Notification notification = getNotificationWithView(context, msg, title, intent, modeIcon, true);
        nm.notify(notificatonID, notification);

        //save notification id
        SharedPreferences.Editor editor = settings.edit();
        // Writes back the same id it read, so the stored value stays fixed once used.
        editor.putInt(PLAY_NOTIFICATION_ID, notificatonID);
        editor.commit();
    }

    /**
     * Returns the notification without posting it, using the map tab icon with sound enabled; the
     * caller decides how to show it.
     */
    public static Notification prepareForegroundNotification(Context context, Intent mainIntent) {
        String title = context.getString(R.string.app_name);
        String msg = context.getString(R.string.location_retrieving_msg);
        return getNotificationWithView(context, msg, title, mainIntent, R.drawable.ic_tab_map, false);
    }

    /**
     * Plays the default notification sound once on the notification stream; if there is no default
     * tone or no ringtone for it, nothing plays.
     */
    public static void playNotificationSound(Context context){
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(null != notification){
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            if(null != r){
                r.setStreamType(AudioManager.STREAM_NOTIFICATION);

                r.play();
            }
        }
    }
}
