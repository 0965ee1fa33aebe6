/*
 * Exposes one MediaPlayer to bound clients through musicBinder and records the list position
 * passed in the bind intent. The player is static and made when the class loads, so every instance
 * and caller shares it.
 */
package com.daltalin.swipe.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.util.Locale;

/**
 * Holds the music player for whoever binds with the action "player".
 */
public class MusicPlayerService extends Service {
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    private int curposition = 0;

    public class musicBinder extends Binder {
        public MusicPlayerService getPlayInfo() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous position when the intent has no "curposition" extra. The system may
        // hand out a cached binder for a repeated bind intent, in which case this does not run
        // again.
        curposition = intent.getIntExtra("curposition", curposition);
        return new musicBinder();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /** The list position of the track being played. */
    public int getCurposition() {
        return curposition;
    }

    /**
     * Milliseconds as minutes:seconds, e.g. 65000 gives "1:05".
     */
    public static String toTime(int millis) {
        // Integer division drops the milliseconds, so 65999 also gives "1:05". Minutes are not
        // wrapped into hours, so 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
