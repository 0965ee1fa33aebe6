/*
 * Shows a live voice-level line and an arc menu of colours, and sends the level with the chosen
 * colour to MainActivity's blueModel. Once RECORD_AUDIO is granted, initAudio registers a callback
 * on the AudioRecoderUtils singleton, which reports a dB value on each update. That value is
 * scaled and forwarded only while isAlive is true and the fragment is visible. start and stop flip
 * isAlive and start or stop recording, and onDestroy detaches the callback. write offers a second
 * measure from raw AudioRecord samples, posting its dB through handler.
 */
package com.daltalin.swipe.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.model.AudioRecoderUtils;
import com.daltalin.swipe.model.AudioRecordManager;
import com.daltalin.swipe.model.Tools;
import com.daltalin.swipe.view.VoiceLineView;
import com.daltalin.swipe.view.XCArcMenuView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SoundFragment extends Fragment {

    View mView;
    TextView mTVTitle;
    VoiceLineView voiceLineView;
    XCArcMenuView arcMenu;
    AudioRecordManager audioRecordManager;
    AudioRecoderUtils audioRecoder;
    int soundColor;

    static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * The minimum buffer size for 8 kHz 16-bit PCM in bytes; write uses it as a count of shorts.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    private AudioRecord mAudioRecord;
    private boolean isAlive = true;
    Timer mTimer;
    private ArrayList<Integer> integers = new ArrayList<>();
    int index = 0;
    int count = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_sound, null);
            initView();
            initData();
        }
        return mView;
    }

    private void initView() {
        soundColor = Tools.getSoundColor();
        mTVTitle = (TextView) mView.findViewById(R.id.mTVTitle);
        voiceLineView = (VoiceLineView) mView.findViewById(R.id.voicLine);
        voiceLineView.setVoiceLineColor(soundColor);
        arcMenu = (XCArcMenuView) mView.findViewById(R.id.arcMenu);
        arcMenu.setOnMenuItemClickListener(new XCArcMenuView.OnMenuItemClickListener() {
            @Override
            public void onClick(View view, int pos) {
                // pos indexes R.array.defaultColor directly, so the menu must not have more items
                // than that array.
                int[] color = getResources().getIntArray(R.array.defaultColor);
                Tools.setSoundColor(color[pos]);
                voiceLineView.setVoiceLineColor(color[pos]);
                Tools.soundsPlay();

            }
        });
    }


    private void initData() {
        if (Tools.checkPermission(android.Manifest.permission.RECORD_AUDIO, getActivity()))
            initAudio();
    }

    private void initAudio() {
        audioRecoder = AudioRecoderUtils.getInstance();
        audioRecoder.setOnAudioStatusUpdateListener(new AudioRecoderUtils.OnAudioStatusUpdateListener() {
            @Override
            public void onUpdate(MediaRecorder recorder, double db, long time) {

                Log.e("voice", "db=" + db);
                // With no recorder helper held and the fragment not visible, the MediaRecorder is
                // stopped and released directly. stop() can throw a RuntimeException, so the catch
                // still resets and releases it.
                if (audioRecoder == null) {
                    if (!isVisible()) {
                        if (recorder != null) {
                            try {
                                recorder.stop();
                                recorder.reset();
                                recorder.release();

                            } catch (RuntimeException exception) {
                                recorder.reset();
                                recorder.release();
                            }
                        }
                    }
                } else {
                    // A hidden fragment stops the shared recorder, so updates end even if stop()
                    // was not called.
                    if (isHidden()) {
                        audioRecoder.stopRecord();
                    }
                }

                if (isAlive && isVisible()) {
                    // Scales the dB value to a 0 to 255 range, assuming 100 dB as full scale: 60
                    // dB gives 255*60/100 = 153.
                    int vol = (int) (255 * db / 100);
                    ((MainActivity) getActivity()).blueModel.setVoice(Tools.getSoundColor(), vol);
                    voiceLineView.setVolume((int) db);
                }
            }

            @Override
            public void onStop(String filePath) {

            }
        });
        // start() sets isAlive before calling here, so recording begins; after stop() or onDestroy
        // the callback is only registered.
        if (isAlive)
            audioRecoder.startRecord();
    }

    /**
     * Below API 23 the permission is granted at install. On 23+ without it, the request is sent
     * and false is returned at once.
     */
    private boolean mayRequestAudio() {
        // Requests the permission with request code 0 and returns false at once; the later grant
        // is handled in onRequestPermissionsResult.
        boolean isGranted = false;
        /**
         * 当设备系统大于等于Android 6.0时，判断录音权限
         */
        if (Build.VERSION.SDK_INT >= 23) {
            if (Tools.checkPermission(Manifest.permission.RECORD_AUDIO, getActivity())) {
                isGranted = true;
            } else {
                String[] mPermissionList = new String[]{
                        Manifest.permission.RECORD_AUDIO
                };
                ActivityCompat.requestPermissions(getActivity(), mPermissionList, 0);
            }

        } else {
            isGranted = true;
        }
        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("requestCode", requestCode + "");
        for (int i = 0; i < grantResults.length; i++) {
            // Each granted RECORD_AUDIO entry calls initAudio.
            if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                initAudio();
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void start() {
        // Set first so that initAudio, when it runs here, starts recording instead of only
        // registering.
        isAlive = true;
        if (mayRequestAudio()) {
            if (audioRecoder != null) {
                audioRecoder.startRecord();
            } else {
                initAudio();
            }

            if (audioRecordManager != null)
                audioRecordManager.startRecord();

        }
    }

    public void stop() {
        // Clearing isAlive stops onUpdate from forwarding levels and write from reading, even if a
        // callback arrives late.
        isAlive = false;

        if (audioRecoder != null) {
            audioRecoder.stopRecord();
        }
        if (audioRecordManager != null)
            audioRecordManager.stopRecord();
        Log.e("Audio", "stop");
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        if (audioRecoder != null) {
            audioRecoder.stopRecord();
            // The singleton outlives this fragment, so the callback is removed to stop it reaching
            // views of a destroyed fragment.
            audioRecoder.setOnAudioStatusUpdateListener(null);
        }

        if (audioRecordManager != null)
            audioRecordManager.stopRecord();
        audioRecordManager = null;
        mAudioRecord = null;
        super.onDestroy();
    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the rounded dB; 10 is taken off before display.
            voiceLineView.setVolume(msg.what - 10);
        }
    };

    /**
     * Runs write immediately and then every 50 ms; mTimer must already be created or schedule
     * throws.
     */
    private void setTimerTask() {
        //延迟0毫秒之后每隔50毫秒执行一次
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        write();
                    }
                },
                0,
                50);
    }

    private void logIntegers() {
        // Joins the values with ':', so [3, 5, 7] logs "3:5:7".
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < integers.size(); i++) {
            if (i == 0)
                s.append(integers.get(i));
            else
                s.append(":" + String.valueOf(integers.get(i)));

        }
        Log.e("Integer", s.toString());
    }


    /**
     * 核心方法，计算分贝，10log10(x)
     */

    private boolean write() {
        // Returns false when inactive or not visible, and true without measuring while no
        // AudioRecord is held.
        if (!isAlive)
            return false;
        if (!isVisible())
            return false;
        if (mAudioRecord == null)
            return true;
        short[] buffer = new short[BUFFER_SIZE];
        int readCount = mAudioRecord.read(buffer, 0, buffer.length);
        long v = 0;
        // 将 buffer 内容取出，进行平方和运算
        for (int i = 0; i < buffer.length; i++) {
            // Sums squares over the whole buffer, but divides by readCount below. If every sample
            // is 100, the mean is 10000 and 10*log10 gives 40 dB.
            v += buffer[i] * buffer[i];
        }
        // 平方和除以读取长度，得到音量大小，通过 Handler 抛出处理。
        double mean = v / (double) readCount;
        double volume = 10 * Math.log10(mean);
        int db = (int) Math.round(volume);

        handler.sendEmptyMessage(db);

        ((MainActivity) getActivity()).blueModel.setVoice(Tools.getSoundColor(), db);

        return true;
    }

    /**
     * Null-checked because it may run before onCreateView has set mTVTitle.
     */
    public void reLanguage() {
        if (mTVTitle != null)
            mTVTitle.setText(R.string.sound);
    }


}
