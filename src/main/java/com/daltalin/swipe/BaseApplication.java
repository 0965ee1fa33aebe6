/*
 * Application subclass that stores a static reference to itself, installs CrashHandler and
 * registers PgyCrashManager, then loads one button sound into a SoundPool. Any code can reach that
 * sound through getSelf().buttonSounds().
 */
package com.daltalin.swipe;

import android.app.Application;
import android.media.AudioManager;
import android.media.SoundPool;

import com.daltalin.swipe.model.CrashHandler;
import com.pgyersdk.crash.PgyCrashManager;

public class BaseApplication extends Application {

    /**
     * Assigned in onCreate, so getSelf() returns null until the application has been created.
     */
    static BaseApplication self;
    SoundPool sp;
    int music;

    @Override
    public void onCreate() {

        super.onCreate();

        self = this;

        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());

        PgyCrashManager.register(this);
        init();
    }

    private void init() {
        // init() is the last step of onCreate, so sp and music are set before any caller can reach
        // buttonSounds(); the pool allows up to 10 simultaneous streams.
        sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // load returns the sound ID that play() needs later; it is kept in music.
        music = sp.load(this, R.raw.anniu_katong, 1);
    }

    public void buttonSounds() {
        // Plays at full left and right volume, lowest priority, no loop and normal rate.
        sp.play(music, 1, 1, 0, 0, 1);
    }

    public static BaseApplication getSelf() {
        return self;
    }
}
