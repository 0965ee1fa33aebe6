/*
 * Records microphone audio to one AMR file in a folder that is created on construction, and
 * reports loudness while the recording runs. startRecord sets up and starts a MediaRecorder.
 * updateMicStatus then samples the amplitude and reposts itself on the Handler every SPACE ms,
 * sending a decibel value and the elapsed time to the listener. stopRecord ends the polling,
 * finishes the file and passes its path to onStop, while cancelRecord stops and deletes the file.
 * isStart and mMediaRecorder are the shared state that every method checks or resets.
 */
package com.daltalin.swipe.model;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioRecoderUtils {

    private final String TAG = "fan";
    private long startTime;
    private long endTime;
    private MediaRecorder mMediaRecorder;

    //音频输出文件地址
    private String filePath;
    //文件夹地址
    private String FolderPath;
    //最大录音时长1000*60*10;
    public static final int MAX_LENGTH = 1000 * 60 * 10;
    /**
     * Set true only after start() succeeds and cleared by stopRecord and cancelRecord, so a second
     * startRecord during a recording returns at once.
     */
    private boolean isStart = false;

    /**
     * Filled lazily by getInstance; the public constructors can still make separate instances with
     * their own recorder and state.
     */
    public static AudioRecoderUtils mInstance;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the polling
     * callbacks run on that thread.
     */
    private final Handler mHandler = new Handler();

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };


    /**
     * 文件存储默认采用sd卡根目录
     */
    public AudioRecoderUtils() {
        // Default folder is a subfolder of the external storage root, created by the other
        // constructor if missing.
        this(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.daltalin.swipe/audio");
    }

    /**
     * The first call creates the shared instance with the default folder; later calls return that
     * same object.
     */
    public static AudioRecoderUtils getInstance() {
        if (mInstance == null) {
            synchronized (AudioRecoderUtils.class) {
                if (mInstance == null) {
                    mInstance = new AudioRecoderUtils();
                }
            }
        }
        return mInstance;
    }


    /**
     * 自定义文件地址
     *
     * @param filePath
     */
    public AudioRecoderUtils(String filePath) {
        // mkdirs also creates any missing parent folders.
        File path = new File(filePath);
        if (!path.exists())
            path.mkdirs();
        this.FolderPath = filePath;
    }


    /**
     * 开始录音 使用amr格式
     * 录音文件
     */
    public void startRecord() {
        // 开始录音
        /* ①Initial：实例化MediaRecorder对象 */
        if (isStart)
            return;
        // After stop, cancel or a failed start the field is null, so in practice each recording
        // gets a new recorder.
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, format, encoder, output file, prepare, start. A
        // failure releases the recorder, so the next start gets a fresh one, and isStart stays
        // false.
        try {
            /* ②setAudioSource/setVedioSource*/
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
            /* ②设置音频文件的编码：AAC/AMR_NB/AMR_MB/Default 声音的（波形）的采样 */
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            /* ③准备 */
            filePath = FolderPath + "/audio.amr";
            mMediaRecorder.setOutputFile(filePath);
            // The recorder stops capturing on its own after 600,000 ms.
            mMediaRecorder.setMaxDuration(MAX_LENGTH);
            mMediaRecorder.prepare();
            /* ⑤开始 */
            mMediaRecorder.start();
            isStart = true;
            // startTime is taken after start() so the durations reported later count only real
            // recording time.
            startTime = System.currentTimeMillis();
            // Called directly so the first sample is sent at once and the repeating poll is
            // scheduled.
            updateMicStatus();

        } catch (IllegalStateException | IOException e) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

    }

    /**
     * 停止录音
     *
     * @return 录音时长
     */
    public long stopRecord() {
        // Returns 0 when no recording is active.
        if (mMediaRecorder == null)
            return 0;
        Log.e("Audio", "stopRecord");
        // Removing the pending poll first keeps it from running against the recorder that is
        // released below.
        endTime = System.currentTimeMillis();
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateMicStatusTimer);
        }
        try {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            isStart = false;
            if (audioStatusUpdateListener != null) {
                // The listener receives the path before the field is cleared.
                audioStatusUpdateListener.onStop(filePath);
            }

            filePath = "";
            Log.e("Audio", "stopRecord");
        } catch (RuntimeException e) {

            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, so
            // the recorder is released, the unusable file is deleted and onStop is not called.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            isStart = false;
            mMediaRecorder = null;
            File file = new File(filePath);
            if (file.exists())
                file.delete();
            filePath = "";
            Log.e("Audio", "RuntimeException");

        } catch (Exception e) {
            Log.e("Audio", "Exception");
        }
        // Elapsed wall time in ms, for example a start at 1,000 and a stop at 4,500 give 3,500.
        return (endTime - startTime);
    }

    /**
     * 取消录音
     */
    public void cancelRecord() {
        if (mMediaRecorder == null)
            return;
        try {
            mMediaRecorder.stop();
            isStart = false;   //停止记录
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (RuntimeException e) {
            isStart = false;
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        // Reached on both paths, so a cancelled recording never leaves its file behind.
        File file = new File(filePath);
        if (file.exists())
            file.delete();
        filePath = "";


    }


    private OnAudioStatusUpdateListener audioStatusUpdateListener;

    /**
     * 录音回调
     */
    public interface OnAudioStatusUpdateListener {
        //回调音量分贝大小
        public void onUpdate(MediaRecorder recorder, double maxVolume, long recorderSeconds);

        //回调最终录音文件
        public void onStop(String filePath);
    }


    /**
     * 提供分贝检测的回调接口
     *
     * @param audioStatusUpdateListener
     */
    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
        this.audioStatusUpdateListener = audioStatusUpdateListener;

    }

    //录音时显示音量大小

    private int BASE = 1;

    /**
     * Poll interval in ms, about 20 updates per second.
     */
    private int SPACE = 50;// 间隔取样时间

    // 更新麦克状态
    private void updateMicStatus() {
        if (mMediaRecorder != null) {

            // getMaxAmplitude returns the peak since its previous call and 0 on the first, so each
            // poll covers one interval. With BASE at 1 the ratio is the raw amplitude, for example
            // 1000 gives 10 × log10(1000) = 30. A ratio of 1 or less skips the callback but still
            // reschedules.
            double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;
            if (ratio > 1.0) {
                double db = 10.0 * Math.log10(ratio);
                if (audioStatusUpdateListener != null) {
                    audioStatusUpdateListener.onUpdate(mMediaRecorder, db, System.currentTimeMillis() - startTime);
                }
            }

            // The loop stops when stopRecord removes the callback, or on the next run after
            // cancelRecord has set the recorder to null.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);

        }

    }

}
