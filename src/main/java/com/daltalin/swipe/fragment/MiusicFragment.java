/*
 * Lists audio files from the device media store, plays them through a MediaPlayer and keeps a seek
 * bar, time labels, title and play button in step with playback. onCreateView inflates the layout
 * once and initView wires the buttons, then init builds the command intent, scans tracks, fills
 * the list and creates the player. Every track change goes through player(int), which fills the
 * intent's extras and hands it to runCommand, where MSG "0" loads, "1" pauses and "2" resumes.
 * After a load, seekBarHandler re-posts itself every second on the main handler, and a Visualizer
 * on the player's audio session forwards waveform levels to MainActivity's blueModel.
 * currentposition, isplay, isStart, playMode and playRange are the shared state these methods read
 * and change.
 */
package com.daltalin.swipe.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.adapter.MiusicAdapter;
import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.MusicMedia;
import com.daltalin.swipe.model.Tools;
import com.daltalin.swipe.service.MusicPlayerService;
import com.daltalin.swipe.view.XCArcMenuView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 我的音乐
 */

public class MiusicFragment extends Fragment {

    /**
     * Colour picker whose selected position indexes the R.array.defaultColor resource.
     */
    private XCArcMenuView arcMenu;

    MiusicAdapter mAdapter;
    private ImageView imageView = null;

    /**
     * One map per scanned track, built in init with the keys title, artist, album, duration, size
     * and url.
     */
    private ArrayList<Map<String, Object>> listems = null;
    /**
     * Tracks from the media store above 800 KB, in TITLE_KEY order. Indexes into this list are
     * shared by currentposition, the adapter, player(int) and seekBarHandler.
     */
    private ArrayList<MusicMedia> musicList = null;

    /**
     * Created in init. Extras stay on the same object between calls, so pause and playAgain only
     * overwrite MSG and keep the url and position that player(int) last put.
     */
    private Intent intent = null;
    /**
     * -1 means no track has been chosen. The seek listener and play_pause check for it, and
     * player(int) rejects it.
     */
    private int currentposition = -1;
    /**
     * Set by player, playAgain and onStopTrackingTouch, and cleared by pause, stop and a failed
     * load. completion() advances only when it is true, and waveform levels are forwarded only
     * while it is true.
     */
    private boolean isplay = false;

    /**
     * Filled by conn when the service connects. mediaPlayer is then replaced by the service's
     * player.
     */
    private MusicPlayerService musicPlayerService = null;
    private MediaPlayer mediaPlayer = null;
    public Handler handler = null;

    private boolean isservicerunning = false;

    AudioManager mAudioManager;
    View mView;
    private TextView mTVTitle;
    ListView musicListView;
    public SeekBar mSeekBar;
    ImageView mIVPlay;
    ImageView mIVNext;
    ImageView mIVLast;
    ImageView mIVPlayMode;
    ImageView mIVPlayRange;
    TextView mTVMiusicName;
    TextView mTVMiusicSinger;
    TextView mTVCountTime;
    TextView mTVCurrentTime;

    private int playMode = 1; //播放模式：1顺序播放，2随机播放
    private int playRange = 1; //播放范围:1循环播放列表，2单曲循环

    private boolean isStart = true;//播放前的准备阶段
    String TAG = "MusicFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated tree is cached, so a recreated view reuses it and initView runs only once,
        // keeping listeners and the player from being set up twice.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_miusic, null);
            initView();
        }
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        mTVTitle = (TextView) mView.findViewById(R.id.mTVTitle);

        musicListView = (ListView) mView.findViewById(R.id.mListView);

        mIVPlay = (ImageView) mView.findViewById(R.id.mIVPlay);
        mIVNext = (ImageView) mView.findViewById(R.id.mIVNext);
        mIVLast = (ImageView) mView.findViewById(R.id.mIVLast);
        mIVPlayMode = (ImageView) mView.findViewById(R.id.mIVPlayMode);
        mIVPlayRange = (ImageView) mView.findViewById(R.id.mIVPlayRange);
        mSeekBar = (SeekBar) mView.findViewById(R.id.mSeekBar);

        mTVMiusicName = (TextView) mView.findViewById(R.id.mTVMiusicName);
        mTVMiusicSinger = (TextView) mView.findViewById(R.id.mTVMiusicSinger);
        mTVCountTime = (TextView) mView.findViewById(R.id.mTVCountTime);
        mTVCurrentTime = (TextView) mView.findViewById(R.id.mTVCurrentTime);


        // All wiring, the colour menu and init() are gated on this view being found. Without it
        // the list stays unfilled and no player is created.
        if (mIVNext != null) {
            mIVNext.setOnClickListener(mOnClickListener);
            mIVLast.setOnClickListener(mOnClickListener);
            mIVPlay.setOnClickListener(mOnClickListener);
            mIVPlayMode.setOnClickListener(mOnClickListener);
            mIVPlayRange.setOnClickListener(mOnClickListener);

            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);


            arcMenu = (XCArcMenuView) mView.findViewById(R.id.arcMenu);
            arcMenu.setOnMenuItemClickListener(new XCArcMenuView.OnMenuItemClickListener() {
                @Override
                public void onClick(View view, int pos) {
                    // pos is used directly as an index into the colour array, and the picked
                    // colour is stored in Tools for later sends.
                    int colors[] =
                            getResources().getIntArray(R.array.defaultColor);
                    Tools.setMusicColor(colors[pos]);
                    // The colour is pushed at once with setSpeedModel only while a player exists
                    // and is idle. During playback the new colour reaches the device through
                    // setVoice in the waveform listener.
                    if (mediaPlayer != null &&
                            !mediaPlayer.isPlaying()) {
                        int red = Color.red(Tools.getMusicColor());
                        int green = Color.green(Tools.getMusicColor());
                        int blue = Color.blue(Tools.getMusicColor());
                        ((MainActivity) getActivity()).blueModel.setSpeedModel(red, green, blue, 0);
                    }

                }
            });

            init();
        }
    }

    /**
     * One listener dispatches the five buttons by view id. Tools.soundsPlay() runs after every
     * click, including ids that match no case.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mIVPlayMode:
                    playMode();
                    break;
                case R.id.mIVLast:
                    previousMusic();
                    break;
                case R.id.mIVPlay:
                    // The first press plays index 0 and starts the refresh loop. isStart is
                    // cleared even with an empty list, so later presses toggle between pause and
                    // resume. While the record permission is asked for, player(0) plays nothing
                    // and leaves the index at -1, so nothing is refreshed and the next press
                    // starts index 0 again.
                    if (isStart) {
                        if (musicList.size() > 0) {
                            player(0);
                            if (currentposition != -1) {
                                handler.removeCallbacks(seekBarHandler);
                                handler.post(seekBarHandler);
                            }
                        }
                        isStart = musicList.size() > 0 && currentposition == -1;
                    } else {
                        if (mediaPlayer != null) {
                            //播放过音乐
                            if (mediaPlayer.isPlaying()) {
                                //当前正在播放
                                pause();
                            } else {
                                //当前为暂停
                                playAgain();
                            }
                        } else {
                            if (musicList.size() > 0) {
                                player(0);
                            }
                        }
                    }
                    break;
                case R.id.mIVNext:
                    nextMusic();
                    break;
                case R.id.mIVPlayRange:
                    playRange();
                    break;
            }
            Tools.soundsPlay();
        }
    };

    /**
     * Only flips the stored mode and icon. next() and nextMusic() read it at the next track
     * change, so the current track is not affected.
     */
    private void playMode() {//播放模式
        if (playMode == 1) {
            playMode = 2;
            mIVPlayMode.setImageResource(R.drawable.ic_play_random);
        } else if (playMode == 2) {
            playMode = 1;
            mIVPlayMode.setImageResource(R.drawable.ic_play_order);
        }
    }

    /**
     * Read only by next(), which runs on completion. Single-track repeat therefore applies when a
     * track ends, not to the next button, which ignores it.
     */
    private void playRange() {//播放范围
        if (playRange == 1) {
            playRange = 2;
            mIVPlayRange.setImageResource(R.drawable.ic_play_single);
        } else if (playRange == 2) {
            playRange = 1;
            mIVPlayRange.setImageResource(R.drawable.ic_play_all);
        }
    }

    private void init() {
        // This one intent is both the bind request in reinit and the command carrier read by
        // runCommand().
        intent = new Intent();
        // The app's own package plus the action makes the intent specific to this app, which
        // bindService in reinit needs on newer Android versions.
        intent.setAction("player");
        intent.setPackage(getActivity().getPackageName());
        // Created from onCreateView on the main thread, so seekBarHandler runs where the views may
        // be touched.
        handler = new Handler();

        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // currentposition is set before player(int) checks the permission, so it moves
                // even if playback does not start.
                currentposition = position;
                player(currentposition);
                Tools.soundsPlay();

            }
        });
        musicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        musicList = new ArrayList<MusicMedia>();
        // Scanning runs before the adapter exists. If storage permission is still pending,
        // musicList stays empty here and onRequestPermissionsResult rescans later.
        scanAllAudioFiles();


        listems = new ArrayList<Map<String, Object>>();
        for (MusicMedia mp3Info : musicList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", mp3Info.getTitle());
            map.put("artist", mp3Info.getArtist());
            map.put("album", mp3Info.getAlbum());
            map.put("duration", mp3Info.getDuration());
            map.put("size", mp3Info.getSize());
            map.put("url", mp3Info.getUrl());

            listems.add(map);
        }

        // The adapter holds the same musicList instance, so a later addAll in scanAllAudioFiles
        // shows up after notifyDataSetChanged.
        mAdapter = new MiusicAdapter(getActivity(), musicList);
        musicListView.setAdapter(mAdapter);


        // Created only once. If conn later swaps in the service's player, this completion listener
        // stays on the original object.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    completion();
                }
            });
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from seekBarHandler arrive with fromUser false and are
                // ignored. Only a drag by the user seeks, and only once a track has been chosen.
                if (currentposition != -1) {//暂停或播放


                    if (fromUser) {
                        if (mIVPlay != null) {
                            mIVPlay.setImageResource(R.drawable.ic_play_pause);
                        }

                        if (mediaPlayer != null) {
                            // Progress is already in milliseconds, because runCommand() sets the
                            // bar's max to the track duration, so no scaling is applied.
                            mediaPlayer.seekTo(progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Pausing on touch and restarting in onStopTrackingTouch keeps audio silent while
                // the thumb is dragged. The restart sets isplay true even if playback was paused
                // before the drag.
                if (mediaPlayer != null) {
                    mediaPlayer.pause();//暂停

                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("SWIPE onStopTrackingTo", "" + seekBar.getProgress());

                if (mediaPlayer != null) {
                    isplay = true;
                    mediaPlayer.start();//继续播放

                }
            }
        });


    }

    /**
     * Runs from the completion listener. It stops the player and disables the visualizer, then
     * next() chooses the index by mode and range and reloads through player().
     */
    private void completion() {
        if (isplay) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }

            stopDb();

            next();
        }
    }

    /**
     * Both a null intent and a missing player make this a no-op. Control extras are compared as
     * strings, and "1" and "2" act on whatever source was last loaded.
     */
    private void runCommand(Intent intent) {
        if (intent != null && mediaPlayer != null) {
            String url = intent.getStringExtra("url");
            String msg = intent.getStringExtra("MSG");
            if (msg.equals("0")) {
                int position = intent.getIntExtra("curposition", 0);
                Log.i(TAG, url + "......." + Thread.currentThread().getName());
                try {
                    // reset() is needed before setDataSource on a player that already holds a
                    // source. prepare() blocks the calling thread, which is the main thread, until
                    // the file is ready.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mSeekBar.setMax(mediaPlayer.getDuration());
                    // getDb() requires isPlaying(), so it must come after start().
                    getDb();

                    // Removing any queued refresh before posting keeps only one self-reposting
                    // loop alive. Two loops would each re-post every second.
                    handler.removeCallbacks(seekBarHandler);
                    handler.post(seekBarHandler);

                } catch (Exception e) {
                    // A file that fails to load is logged, and the play state and icon that the
                    // caller set are taken back.
                    e.printStackTrace();
                    isplay = false;
                    mIVPlay.setImageResource(R.drawable.ic_play_start);
                }
            } else if (msg.equals("1")) {
                mediaPlayer.pause();
            } else if (msg.equals("2")) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Mirrors the service player's current state on the button, then binds with the fragment's
     * intent. BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void reinit() {
        isservicerunning = true;
        if (MusicPlayerService.mediaPlayer.isPlaying()) {
            isplay = true;
            mIVPlay.setImageResource(R.drawable.ic_play_pause);
        }
        getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connect, the fragment adopts the service's player and position and starts the refresh
     * loop. On disconnect only the service reference is cleared, and mediaPlayer keeps pointing at
     * the service's player.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            musicPlayerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            musicPlayerService = ((MusicPlayerService.musicBinder) service).getPlayInfo();

            mediaPlayer = musicPlayerService.getMediaPlayer();
            currentposition = musicPlayerService.getCurposition();
            handler.post(seekBarHandler);
        }
    };

    /**
     * Runs only once storage permission is held. Otherwise the permission request is made and
     * nothing is scanned. Rows are collected into a local list and appended to musicList in one
     * step.
     */
    public void scanAllAudioFiles() {
        if(mayRequestStorage()){
            ArrayList<MusicMedia> mylist = new ArrayList<MusicMedia>();
            Cursor cursor = getActivity().getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                            null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
                    String title = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
                    String album = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
                    int albumId = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    String artist = "<unknown>";
                    try {
                        // The artist text is turned into bytes in the default charset and decoded
                        // again as UTF-8. "<unknown>" remains only if that charset is rejected.
                        artist = new String(
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST))
                                        .getBytes(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String url = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                    int duration = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                    long size = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));

                    // The limit is 1024 * 800 = 819,200 bytes. A 700 KB file of 716,800 bytes is
                    // skipped, and a 1 MB file is kept.
                    if (size > 1024 * 800) {// 大于800K

                        MusicMedia musicMedia = new MusicMedia();

                        musicMedia.setId(id);
                        musicMedia.setArtist(artist);
                        musicMedia.setSize(size);
                        musicMedia.setTitle(title);
                        musicMedia.setDuration(duration);
                        musicMedia.setUrl(url);

                        musicMedia.setAlbum(album);
                        musicMedia.setAlbumId(albumId);
                        mylist.add(musicMedia);
                    }

                    cursor.moveToNext();
                }

            }
            cursor.close();
            musicList.addAll(mylist);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Takes a View to match a click-handler signature, and ignores it.
     */
    public void previous(View view) {
        previousMusic();
    }

    /**
     * While the service runs, this resumes with no check for a chosen track. Otherwise a toast
     * asks for a track when currentposition is -1, and player("2") resumes the loaded source.
     */
    public void play_pause(View view) {
        if (isservicerunning) {//服务启动
            if (isplay) {//播放
                pause();
            } else {//暂停
                player("2");
            }
        } else {
            if (isplay) {
                pause();
            } else {
                Log.i("MusicPlayerService", "MusicActivity...notplay.........");
                if (currentposition == -1) {
                    showInfo("请选择要播放的音乐");
                } else {
                    player("2");
                }
            }
        }
    }

    /**
     * The next track after completion. Random mode picks an index in [0, size): with 5 tracks and
     * Math.random() 0.73, 0.73 * 5 = 3.65 truncates to 3. Order mode with single repeat keeps the
     * index, so the same track reloads. Order mode with list loop moves from 4 of 5 back to 0.
     */
    public void next() {
        if (playMode == 2) {//如果位随机播放
            currentposition = (int) (Math.random() * musicList.size());
        } else {//如果是顺序播放
            if (playRange == 2) {//单曲循环

            } else {//列表循环

                if (currentposition < musicList.size() - 1) {
                    currentposition++;
                } else {
                    if (musicList.size() > 0) {
                        //如果回到起点
                        currentposition = 0;
                    }
                }
            }
        }
        // With an empty list, random mode yields 0, and 0 < 0 fails, so nothing plays. A -1 passes
        // this check but is rejected inside player(int).
        if (currentposition < musicList.size()) {
            player();
        }
    }

    public void next(View view) {
        nextMusic();
    }


    /**
     * Plays the track at currentposition.
     */
    private void player() {
        player(currentposition);
    }

    /**
     * Needs RECORD_AUDIO, which the Visualizer attached in getDb uses, and an index in [0,
     * size-1]. With 3 tracks, 3 and -1 are rejected. On success it highlights and scrolls to the
     * row, shows title and artist, and loads via runCommand.
     */
    private void player(int position) {
        if (requestAudio() && position <= musicList.size() - 1 && position >= 0) {
            mAdapter.setSelection(position);
            musicListView.smoothScrollToPosition(position);

            currentposition = position;

            mTVMiusicName.setText(musicList.get(position).getTitle());
            mTVMiusicSinger.setText(musicList.get(position).getArtist());

            // These are the extras runCommand() reads. MSG "0" means load a new track.
            intent.putExtra("curposition", position);
            intent.putExtra("url", musicList.get(position).getUrl());
            intent.putExtra("MSG", "0");
            isplay = true;
            mIVPlay.setImageResource(R.drawable.ic_play_pause);
            runCommand(intent);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the result is true. Otherwise it is true
     * only if already granted. If not, the request is made and false is returned, so this attempt
     * plays nothing. The request uses the same code 0 as the storage request.
     */
    private boolean requestAudio(){
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if(!Tools.checkPermission(Manifest.permission.RECORD_AUDIO,getActivity())){
                String[] permissions={Manifest.permission.RECORD_AUDIO};
                ActivityCompat.requestPermissions(getActivity(),
                        permissions, 0);
            }else{
                result = true;
            }
        }else{
            result = true;
        }

        return result;
    }

    /**
     * Reapplies the title from resources so it matches the current locale. The null check covers
     * calls made before the view exists.
     */
    public void reLanguage() {
        if (mTVTitle != null) {
            mTVTitle.setText(R.string.my_miusic);
        }
    }

    /**
     * Sends a control message only. It reuses the url and position extras from the last load and
     * sets the play icon before the command runs.
     */
    private void player(String info) {
        intent.putExtra("MSG", info);
        isplay = true;
        mIVPlay.setImageResource(R.drawable.ic_play_pause);
        runCommand(intent);
    }

    /**
     * With a null intent runCommand() does nothing, but isplay and the icon still change.
     */
    public void pause() {
        if (intent != null) {//播放开始时
            intent.putExtra("MSG", "1");
        }
        isplay = false;
        if (mIVPlay != null) {
            mIVPlay.setImageResource(R.drawable.ic_play_start);
        }
        runCommand(intent);
    }

    /**
     * Pauses the player directly, without runCommand, so the position is kept. The icon changes
     * only when a player exists, but isplay is cleared in every case.
     */
    public void stop() {
        isplay = false;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            if (mIVPlay != null) {
                mIVPlay.setImageResource(R.drawable.ic_play_start);
            }
        }
    }

    /**
     * Resumes the loaded source. It depends on init having created intent, since there is no null
     * check here.
     */
    public void playAgain() {
        intent.putExtra("MSG", "2");
        isplay = true;
        mIVPlay.setImageResource(R.drawable.ic_play_pause);
        runCommand(intent);
    }

    /**
     * Neither wraps nor consults playMode. At index 0 or -1 it only shows a toast. From 2 it plays
     * index 1.
     */
    private void previousMusic() {
        if (currentposition > 0) {
            currentposition--;
            player();
        } else {
            showInfo("已经是第一首音乐了");
        }
    }

    /**
     * The next button. Random mode ignores playRange, and order mode wraps from the last index to
     * 0. The toast appears only for an empty list. From -1 with tracks present it plays index 0.
     */
    private void nextMusic() {
        if (playMode == 2) {//如果位随机播放
            currentposition = (int) (Math.random() * musicList.size());
            player();
        } else {//如果是顺序播放
            if (currentposition < musicList.size() - 1) {
                currentposition++;
                player();
            } else {
                if (musicList.size() > 0) {
                    //如果回到起点
                    currentposition = 0;
                    player();
                } else {
                    showInfo("已经是最后一首音乐了");
                }
            }
        }
    }

    /**
     * Short toast on the host activity.
     */
    private void showInfo(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Blocks the thread that runs it, sleeping one second at a time, for as long as
     * musicPlayerService is non-null.
     */
    Runnable seekBarThread = new Runnable() {

        @Override
        public void run() {
            while (musicPlayerService != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Refreshes the UI from the player and re-posts itself every second. The loop ends only when
     * mediaPlayer is null or its callbacks are removed. Clearing isStart here turns the play
     * button into a pause/resume toggle once any refresh has run.
     */
    Runnable seekBarHandler = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                isStart = false;
                mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                mSeekBar.setMax(mediaPlayer.getDuration());
                if (isplay) {
                    mIVPlay.setImageResource(R.drawable.ic_play_pause);
                }
                // currentposition must be a valid index here. Callers post this only after a load
                // or after adopting the service's position.
                mTVMiusicName.setText(musicList.get(currentposition).getTitle());
                // Positions are in milliseconds and are formatted by MusicPlayerService.toTime.
                String currentTime = MusicPlayerService.toTime(mediaPlayer.getCurrentPosition());
                String countTime = MusicPlayerService.toTime(mediaPlayer.getDuration());
                mTVCurrentTime.setText(currentTime);
                mTVCountTime.setText(countTime);


                handler.postDelayed(seekBarHandler, 1000);//每隔1秒刷新一次
            }
        }
    };

    private Handler nextHandler = new Handler();
    private Runnable nextRunnable = new Runnable() {

        @Override
        public void run() {


        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unbinds only when connected. The visualizer is released before the player because it is tied
     * to the player's audio session. Removing callbacks drops any queued refresh.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (musicPlayerService != null)
            getActivity().unbindService(conn);

        if (mediaPlayer != null) {

            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
        if(mTimer!=null){
            mTimer.cancel();
        }

        if (handler != null) {
            handler.removeCallbacks(seekBarHandler);
        }


    }


    /**
     * Same pattern as requestAudio, for WRITE_EXTERNAL_STORAGE. It returns false while the request
     * is pending, so the first scan on a fresh install finds nothing.
     */
    private boolean mayRequestStorage() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if(!Tools.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,getActivity())){
                String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivity(),
                        permissions, 0);
            }else{
                result = true;
            }
        }else{
            result = true;
        }

        return result;
    }

    /**
     * Both requests use code 0, so results are told apart by permission name. Only a granted
     * storage permission triggers a rescan, and a granted RECORD_AUDIO needs another press to
     * play.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {//选择了“始终允许”
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    scanAllAudioFiles();
                }
            }
        }
    }

    Timer mTimer;
    /**
     * A Timer thread sends the stored colour and BlueModel.vol every 50 ms, off the main thread,
     * starting at once. onDestroy cancels it.
     */
    private void setTimerTask() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {


                ((MainActivity) getActivity()).blueModel.setVoice(Tools.getMusicColor(), BlueModel.vol);
            }
        }, 0, 50);// 每50毫秒发送一次
    }

    /**
     * Created per load by getDb and released in onDestroy.
     */
    Visualizer visualizer;

    /**
     * A new visualizer is made per track on the playing session, and the last one is released.
     * Capture size and listener may only be changed while it is disabled, hence the disable first.
     * It uses the smallest capture size, the highest rate and waveform only, so onFftDataCapture
     * is not invoked by this setup.
     */
    public void getDb() {
        if (mediaPlayer != null
                && mediaPlayer.isPlaying()) {
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            visualizer.setEnabled(false);

            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(listener, Visualizer.getMaxCaptureRate(), true, false);
            visualizer.setEnabled(true);
        }
    }

    /**
     * Disables without releasing. The next getDb releases it and replaces the reference.
     */
    public void stopDb() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
    }

    /**
     * Receives waveform captures on the player's session, as set up in getDb.
     */
    private Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {

        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                          int samplingRate) {
            // Adding 128 maps the signed range -128..127 to 0..255, so a first sample of -28 gives
            // 100. Only the first sample of each capture feeds the level.
            int vol = bytes[0] + 128;
            StringBuffer sb = new StringBuffer();
            for (byte aByte : bytes) {
                sb.append(aByte + ",");
            }
            // The whole capture is logged and the level is sent only while isplay is true, so
            // captures during a pause or drag are dropped.
            if(isplay) {
                Log.e("fft", sb.toString());
                Log.e("fft", vol + "");
                ((MainActivity) getActivity()).blueModel.setVoice(Tools.getMusicColor(), vol);
            }
        }

        // The result array has bytes.length / 2 + 1 entries, but only indices 0 to 8 are filled.
        // model[0] is |bytes[1]|, and the loop takes pairs i = 2..17 into j = 1..8 as their
        // hypotenuse, so a pair of 3 and 4 becomes 5.
        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                     int samplingRate) {
            //根据汉兹转为振幅
            byte[] model = new byte[bytes.length / 2 + 1];
            model[0] = (byte) Math.abs(bytes[1]);
            int j = 1;
            for (int i = 2; i < 18; ) {
                model[j] = (byte) Math.hypot(bytes[i], bytes[i + 1]);
                i += 2;
                j++;
            }
            StringBuffer sb = new StringBuffer();
            for (byte aByte : bytes) {
                sb.append(aByte + ",");
            }
        }
    };

}
