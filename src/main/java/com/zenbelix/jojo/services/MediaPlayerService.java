package com.zenbelix.jojo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.zenbelix.jojo.helpers.Utilities;

import java.io.IOException;

/**
 * Started, not bound, service. The first start plays the track stored under URL. Later start
 * commands, while a prepared player exists, pause, resume or seek based on values read from
 * preferences. State reaches the UI only through broadcasts.
 */
public class MediaPlayerService extends Service {

    private Context context;

    private String sTrackDownloadUrl;
    private boolean bPause = false;
    private boolean bSeekBarTouched = false;
    private boolean bPrepared = false;

    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // +++++++++++++++++++++++++++++++++ Overrides Methods ++++++++++++++++++++++++++
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;
        // No player yet, so a new track starts. A missing or empty URL ends the service instead.
        if (mediaPlayer == null) {

            if (Utilities.retrieveData(context, Utilities.URL) != null) {
                sTrackDownloadUrl = Utilities.retrieveData(context, Utilities.URL);
                if (!sTrackDownloadUrl.isEmpty()) {
                    playTrack();
                } else {
                    onDestroy();
                }
            } else {
                onDestroy();
            }

        } else if (bPrepared) {

            // While the player is still preparing, commands are ignored; onPrepared starts it.
            // SEEK_BAR_TOUCHED "TRUE" pauses while the bar is dragged. Any other value resumes,
            // first seeking to SEEK_BAR_PROGRESS in milliseconds if stored. That value must parse
            // as an int, or parseInt throws.
            if (Utilities.retrieveData(context, Utilities.SEEK_BAR_TOUCHED) != null) {

                if (Utilities.retrieveData(context, Utilities.SEEK_BAR_TOUCHED).equals(Utilities.TRUE)) {

                    // With this flag set, updateStatus stops broadcasting positions while the bar
                    // is touched.
                    bSeekBarTouched = true;
                    mediaPlayer.pause();

                } else {

                    bPause = false;
                    if (Utilities.retrieveData(context, Utilities.SEEK_BAR_PROGRESS) != null) {
                        bSeekBarTouched = false;
                        mediaPlayer.seekTo(Integer.parseInt(Utilities.retrieveData(context, Utilities.SEEK_BAR_PROGRESS)));
                        mediaPlayer.start();
                        updateStatus();
                    } else {
                        bSeekBarTouched = false;
                        mediaPlayer.start();
                        updateStatus();
                    }

                }

            } else {

                // Without a seek-bar key, each start command toggles play and pause.
                if (mediaPlayer.isPlaying()) {

                    bPause = true;
                    mediaPlayer.pause();
                    sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__VISIBLE_PLAY));

                } else {

                    bPause = false;
                    mediaPlayer.start();
                    updateStatus();

                }

            }

        }

        // If the process is killed, the system does not restart the service, and playback is not
        // restored.
        return START_NOT_STICKY;

    }

    /**
     * Also called directly from onStartCommand when no URL is stored. Broadcasts STOPPED, ends the
     * progress loop, stops and releases any player, then ends the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__STOPPED));
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        stopSelf();
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // ++++++++++++++++++++++++++++++++++++ Methods +++++++++++++++++++++++++++++++++
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++


    private void playTrack() {

        // Playback begins in onPrepared once prepareAsync finishes. If setDataSource throws
        // IOException, it is logged, the player is released and the service ends as without a URL.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(sTrackDownloadUrl);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    bPause = false;
                    bPrepared = true;
                    mp.start();
                    updateStatus();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is reset, released and set to null, so the next start command
                    // takes the first-start branch and reloads the stored URL.
                    bPause = false;
                    bPrepared = false;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Utilities.storeData(context, Utilities.PLAY_STATUS, Utilities.STOP);
                    sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__COMPLETED));
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            onDestroy();
        }

    }

    /**
     * Progress loop: while not paused, not dragged and a player exists, it broadcasts pause-button
     * visibility, duration and position. It reposts itself every 50 ms as long as the player is
     * playing.
     */
    private void updateStatus() {

        if (!bPause) {
            if (!bSeekBarTouched) {
                if (mediaPlayer != null) {
                    sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__VISIBLE_PAUSE));
                    sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__SET_MAX_SEEK_BAR).putExtra(Utilities.DURATION, mediaPlayer.getDuration()));
                    sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__SET_SEEK_BAR_CURRENT_POSITION).putExtra(Utilities.CURRENT_POSITION, mediaPlayer.getCurrentPosition()));

                    if (mediaPlayer.isPlaying()) {

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                updateStatus();
                            }
                        };
                        handler.postDelayed(runnable, 50);

                    } else {

                        // Playback halted without a pause command. Marks it paused and shows the
                        // play button, which ends the loop.
                        bPause = true;
                        mediaPlayer.pause();
                        sendBroadcast(new Intent().setAction(Utilities.MEDIA_PLAYER__VISIBLE_PLAY));
                    }

                }
            }
        }

    }

}
