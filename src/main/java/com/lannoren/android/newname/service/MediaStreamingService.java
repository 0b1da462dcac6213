/*
 * Runs a started service that turns intents carrying a command extra into actions on one
 * MediaPlayer, which is created in onCreate and released in onDestroy. The static helpers build
 * those intents. A play request while stopped loads a network URL and prepares it asynchronously,
 * and onPrepared starts the audio and clears isStopped. While not stopped, play resumes, pause
 * toggles, and stop resets the player and sets isStopped again. Each state change is passed to
 * LauncherUtils.generatePlayNotification as a state constant together with the launch intent.
 */
package com.lannoren.android.newname.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

import org.oblarel.gaoexpresstowingservices.c2dm.LauncherUtils;

/**
 * Started service driving one MediaPlayer; isStopped is true until playback starts and again after
 * a stop, while the player holds no source.
 */
public final class MediaStreamingService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Keys read in onStartCommand; an intent without EXTRA_COMMAND is handled as COMMAND_PLAY.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_COMMAND = "command";

    public static final int COMMAND_PLAY = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_PAUSE = 3;

    private static final String TAG = MediaStreamingService.class.getSimpleName();
    private MediaPlayer mMediaPlayer;

    private boolean isStopped = true;

    /**
     * Puts no command extra, so the default COMMAND_PLAY applies, and the URL is used only when
     * the service is currently stopped.
     */
    public static void startServiceAndPlay(Context context, String urlToPlay) {
        Intent intent = new Intent(context, MediaStreamingService.class);
        intent.putExtra(MediaStreamingService.EXTRA_URL, urlToPlay);
        context.startService(intent);
    }

    public static void stopPlaying(Context context) {
        Log.i(TAG, "::stopPlaying:");
        Intent intent = new Intent(context, MediaStreamingService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_STOP);
        context.startService(intent);
    }

    public static void pausePlaying(Context context) {
        Log.i(TAG, "::pausePlaying:");
        Intent intent = new Intent(context, MediaStreamingService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_PAUSE);
        context.startService(intent);
    }


    /**
     * Ends the service instead of sending a command; onDestroy then releases the player.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, MediaStreamingService.class);
        context.stopService(intent);
    }

    // ================================================================================
    // Service override methods
    // ================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients the service instance through getService; binding does not pass
        // through onStartCommand, so no command runs.
        return new MediaStreamingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The one player used by every command path; it lives until onDestroy, and its prepared
        // callback is this service.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Sticky only while a command was handled; otherwise let the system drop the service
        int result = START_NOT_STICKY;

        if (intent != null) {
            final String streamingUrl = intent.getStringExtra(EXTRA_URL);
            // Because COMMAND_PLAY is the default, an intent that carries only EXTRA_URL starts
            // playback.
            final int playingMode = intent.getIntExtra(EXTRA_COMMAND, COMMAND_PLAY);

            switch (playingMode) {
                case COMMAND_PLAY: {
                    // Example: calling startServiceAndPlay again while audio plays leaves
                    // isStopped false, so continuePlaying runs, which does nothing while playing,
                    // and the new URL is ignored.
                    if (!isStopped) {
                        continuePlaying();
                        result = START_STICKY;
                    } else {
                        // True only means asynchronous preparation has begun; isStopped stays true
                        // until onPrepared runs.
                        if (loadNewUrlAndPLay(streamingUrl)) {
                            result = START_STICKY;
                            break;
                        } else {
                            Log.e(TAG, "::onStartCommand: No data url provided. Stopping");
                            // The startId form stops the service only if no newer start request
                            // has arrived since this one.
                            stopSelf(startId);
                        }
                    }
                    break;
                }

                // When stopped, the else branch runs, and pausePlaying does nothing because the
                // player is not playing.
                case COMMAND_PAUSE:
                    // Pause toggles: sent while paused it resumes, so the same command works as a
                    // play/pause button.
                    if (!isStopped && !mMediaPlayer.isPlaying()) {
                        continuePlaying();
                    } else {
                        pausePlaying();
                    }
                    result = START_STICKY;
                    break;

                case COMMAND_STOP:
                    // Runs without checking isStopped, so a repeated stop resets the player again
                    // and reports STATE_STOP again.
                    stopPlaying();
                    result = START_STICKY;
                    break;

            }

        }

        return result;
    }

    /**
     * Returns false when URLUtil.isNetworkUrl rejects the string, or when setDataSource or
     * prepareAsync throws; the loading state is reported before the check in every case.
     */
    private boolean loadNewUrlAndPLay(String stringUrl) {

        boolean success = true;
        LauncherUtils.generatePlayNotification(this, LauncherUtils.STATE_LOADING, LauncherUtils.getLaunchIntent(this));
        try {

            if (URLUtil.isNetworkUrl(stringUrl)) {
                final Uri uri = Uri.parse(stringUrl);
                mMediaPlayer.setDataSource(getApplicationContext(), uri);
                // Returns at once, and playback begins in onPrepared, not here.
                mMediaPlayer.prepareAsync();
            } else {
                success = false;
            }

        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
            success = false;
        } catch (final SecurityException e) {
            e.printStackTrace();
            success = false;
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            success = false;
        } catch (final IOException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    private void continuePlaying() {
        // This guard turns a repeated resume into a no-op, so STATE_PLAY is reported only on a
        // real resume.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            isStopped = false;
            LauncherUtils.generatePlayNotification(this, LauncherUtils.STATE_PLAY, LauncherUtils.getLaunchIntent(this));
        }
    }

    private void pausePlaying() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            LauncherUtils.generatePlayNotification(this, LauncherUtils.STATE_PAUSE, LauncherUtils.getLaunchIntent(this));
        }
    }

    private void stopPlaying() {
        // The reset after stop takes the player back to the idle state with no source, so the next
        // play can call setDataSource; with isStopped set to true, that play goes through
        // loadNewUrlAndPLay.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        isStopped = true;
        LauncherUtils.generatePlayNotification(this, LauncherUtils.STATE_STOP, LauncherUtils.getLaunchIntent(this));
    }

    @Override
    public void onDestroy() {
        // After release the player cannot be used, so no command may reach this instance
        // afterwards.
        mMediaPlayer.release();
        super.onDestroy();
    }

    /** Override MediaPlayer callback methods --> */
    @Override
    public void onPrepared(MediaPlayer player) {
        // This is the only place where a newly loaded URL starts, so isStopped turns false only
        // once prepareAsync has completed.
        player.start();

        LauncherUtils.generatePlayNotification(this, LauncherUtils.STATE_PLAY, LauncherUtils.getLaunchIntent(this));

        isStopped = false;
    }

    /** Binder for binding with this service component --> */
    public class MediaStreamingBinder extends Binder {
        public MediaStreamingService getService() {
            return MediaStreamingService.this;
        }
    }

}
