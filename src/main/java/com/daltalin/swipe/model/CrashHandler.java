/*
 * Process-wide crash logger kept as a lazily made singleton. init stores the context and puts this
 * handler in front of the default one. Each uncaught exception is first written to a timestamped
 * file, then passed to the handler that was there before.
 */
package com.daltalin.swipe.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler: writes the crash's stack trace to a file under the app's
 * files ("crash" folder), then hands the crash on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created on the first getInstance call; the method is synchronized so two threads can't
     * create two instances.
     */
    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * init must set this before any crash, since saveCrash uses it for getFilesDir.
     */
    private Context mContext;

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installing twice would make this handler hand crashes on to itself.
        if (mDefaultHandler != this) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        } else {
            // With nothing left to pass to, uncaughtException in this case only writes the file
            // and returns.
            mDefaultHandler = null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrash(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Returns the file written, or null when it could not be written.
     */
    public File saveCrash(Throwable ex) {
        File dir = new File(mContext.getFilesDir(), "crash");
        // Milliseconds in the name keep two crashes in the same second in separate files;
        // Locale.US keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        File file = new File(dir, "crash-" + time + ".log");
        try {
            // The result of mkdirs is ignored; if the folder can't be made, FileWriter throws and
            // the catch returns null.
            dir.mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            ex.printStackTrace(writer);
            writer.close();
            return file;
        } catch (Exception e) {
            Log.e("CrashHandler", "can not write " + file, e);
            return null;
        }
    }
}
