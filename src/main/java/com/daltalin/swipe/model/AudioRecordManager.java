/*
 * Keeps at most one AudioRecord. startRecord creates it on first use, with 8 kHz mono 16-bit PCM,
 * and starts capture; stopRecord stops and releases it, so the next start builds a fresh one.
 */
package com.daltalin.swipe.model;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Starts and stops reading the microphone through an AudioRecord.
 */
public class AudioRecordManager {
    static final int SAMPLE_RATE_IN_HZ = 8000;
    private AudioRecord mAudioRecord;

    public void startRecord() {
        if (mAudioRecord == null) {
            // The buffer is the smallest the platform allows for this rate, channel and encoding.
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        }
        mAudioRecord.startRecording();
    }

    public void stopRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            // Nulled after release because a released AudioRecord can't be started again; the null
            // makes startRecord build a new one.
            mAudioRecord = null;
        }
    }
}
