/*
 * Tests of the music page, pager item 1, and the sound page, item 2, which play songs or listen to
 * the microphone and send light colors and levels to the shoes. Tracks come from a fake media
 * store (Songs) plus ShadowMediaPlayer entries, and AudioOutput gives the shadow Visualizer its
 * capture limits. startAllowed grants storage and recording permissions and clears the
 * AudioRecoderUtils singleton, so each test builds a fresh recorder. Colors are picked on the arc
 * menu with real touch events, and each GATT write is checked for color channels and a level.
 */
package com.daltalin.swipe.fragment;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daltalin.swipe.AppHost;
import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.model.AudioRecoderUtils;
import com.daltalin.swipe.model.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import static com.daltalin.swipe.AppHost.idle;
import static com.daltalin.swipe.AppHost.page;
import static com.daltalin.swipe.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicSoundTest.AudioOutput.class)
public class MusicSoundTest {

    /** The host's audio output: the capture limits ShadowVisualizer leaves to the device. */
    @Implements(Visualizer.class)
    public static class AudioOutput extends ShadowVisualizer {
        /**
         * Whatever capture size the fragment asks the visualizer for must fall between these two
         * values, 128 and 1024.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // The highest capture rate the fragment can read back and use.
            return 20000;
        }
    }

    /** The phone's media store: two songs over 800 KB and a short clip. */
    public static class Songs extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The column names are the media store's, so the fragment's query reads them as it
            // would on a phone.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "album", "album_id",
                    "artist", "_data", "duration", "_size"});
            // Durations are in milliseconds and sizes in bytes. The list must keep the tracks of
            // 3000000 and 900000 bytes and drop the 1000-byte clip; 200000 ms shows as 3:20 and
            // 65000 as 1:05.
            cursor.addRow(new Object[] {1, "First", "A", 1, "Ann", "/music/first.mp3", 200000, 3000000});
            cursor.addRow(new Object[] {2, "Clip", "A", 1, "Ann", "/music/clip.mp3", 5000, 1000});
            cursor.addRow(new Object[] {3, "Second", "B", 2, "Bob", "/music/second.mp3", 65000, 900000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static MainActivity startAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Without this reset, a recorder built by an earlier test under other permissions could be
        // handed out again.
        AudioRecoderUtils.mInstance = null;
        return AppHost.startMain();
    }

    /** Opens the page's arc menu and picks its item pos (R.array.defaultColor's order). */
    static void pick(View page, int pos) {
        // Child 0 of the arc menu is its toggle and the items start at child 1, hence pos + 1. The
        // first tap opens the menu so the item can receive the second.
        ViewGroup menu = page.findViewById(R.id.arcMenu);
        tap(menu.getChildAt(0));
        tap(menu.getChildAt(pos + 1));
    }

    /** A finger's tap on the middle of the view, given to the window as the screen gives it. */
    static void tap(View view) {
        // The view's top-left corner in window coordinates plus half its size gives its centre.
        // Both events are sent to the root view, so they pass down through the whole hierarchy and
        // hit testing decides which view gets them, as with a finger.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the looper for the pressed-state duration so that a click posted after the press
        // has been shown is delivered.
        AppHost.idleFor(ViewConfiguration.getPressedStateDuration());
    }

    static void assertVoice(BluetoothGatt gatt, int r, int g, int b, int level) {
        // The first three bytes are fixed. r, g, b and level are cast to byte, so a level of 200
        // is compared as its signed byte value, the same cast the written bytes went through.
        assertArrayEquals(new byte[] {0x05, 0x52, (byte) 0x81, (byte) r, (byte) g, (byte) b, (byte) level},
                shadowOf(gatt).getLatestWrittenBytes());
    }

    /** The media store's songs, which the host's player can play. */
    static void songs() {
        // Registers Songs under the authority "media", which MediaStore content URIs use, so the
        // fragment's query reaches it. Only the two long tracks get player entries; the clip is
        // never meant to be played.
        Robolectric.setupContentProvider(Songs.class, "media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/first.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/second.mp3"),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @Test
    public void musicListsPlaysSkipsAndLightsTheShoes() throws Exception {
        songs();
        MainActivity activity = startAllowed();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        View music = page(activity, 1);
        ListView list = music.findViewById(R.id.mListView);
        assertEquals(2, list.getAdapter().getCount());
        // The list must be laid out with both rows as real children, or tap would find no view at
        // a row's position.
        assertTrue(list.getHeight() > 0);
        assertEquals(2, list.getChildCount());

        tap(list.getChildAt(0));
        MiusicFragment fragment = (MiusicFragment) AppHost.fragment(activity, 1);
        assertTrue(player(fragment).isPlaying());
        assertEquals("First", fragment.mTVMiusicName.getText().toString());
        // 200000 ms is 200 s, shown as 3:20.
        assertEquals("3:20", text(music, R.id.mTVCountTime));
        // The first track's Visualizer is kept so the test can check that skipping releases it:
        // getEnabled on a released Visualizer throws IllegalStateException.
        Visualizer first = fragment.visualizer;

        music.findViewById(R.id.mIVNext).performClick();
        idle();
        assertEquals("Second", fragment.mTVMiusicName.getText().toString());
        try {
            first.getEnabled();
            fail("the first track's visualizer is still held");
        } catch (IllegalStateException released) {
        }
        assertEquals("1:05", text(music, R.id.mTVCountTime));
        // Next from the last listed song wraps around to the first.
        music.findViewById(R.id.mIVNext).performClick();
        idle();
        assertEquals("First", fragment.mTVMiusicName.getText().toString());

        // Item 1 of the colour menu gives red, 0xff, 0, 0, as the written bytes then show.
        pick(music, 1);
        ShadowVisualizer visualizer = shadowOf(fragment.visualizer);
        // The waveform's first sample is 72 as a signed byte. The expected level is 72 + 128 =
        // 200, the sample shifted into the range 0 to 255.
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                waveform[0] = 72;
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        assertVoice(gatts[0], 0xff, 0, 0, 72 + 128);
    }

    static MediaPlayer player(MiusicFragment fragment) throws Exception {
        // mediaPlayer is private, so it is read by reflection; renaming the field breaks these
        // tests.
        Field player = MiusicFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(fragment);
    }

    @Test
    public void randomPlayGoesOnToAListedSongWhenATrackEnds() throws Exception {
        songs();
        MainActivity activity = startAllowed();
        View music = page(activity, 1);
        music.findViewById(R.id.mIVPlayMode).performClick();
        music.findViewById(R.id.mIVPlay).performClick();
        idle();
        MiusicFragment fragment = (MiusicFragment) AppHost.fragment(activity, 1);
        // Each completion, followed by a second of idling, must leave a listed song playing. Forty
        // rounds give a random choice many chances to land on an unlisted entry or an index
        // outside the list.
        for (int end = 0; end < 40; end++) {
            shadowOf(player(fragment)).invokeCompletionListener();
            AppHost.idleFor(1000);
            assertTrue(player(fragment).isPlaying());
            assertTrue(fragment.mTVMiusicName.getText().toString().matches("First|Second"));
        }
    }

    @Test
    public void soundDrawsAndSendsTheMicrophoneLevel() throws Exception {
        MainActivity activity = startAllowed();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        pick(page(activity, 1), 1);
        View sound = page(activity, 2);
        // Just opening the sound page writes the red picked on the music page, with level 0, to
        // the left shoe.
        assertArrayEquals(new byte[] {0x05, 0x52, (byte) 0x80, (byte) 0xff, 0, 0, 0},
                shadowOf(gatts[0]).getLatestWrittenBytes());
        // Item 2 gives green, which the right shoe receives below.
        pick(sound, 2);

        // The level 40 is passed with a maximum of 100 and scales to 255 * 40 / 100 = 102.
        speak(40);
        assertVoice(gatts[1], 0, 0xff, 0, 255 * 40 / 100);
        Field recorder = AudioRecoderUtils.class.getDeclaredField("mMediaRecorder");
        recorder.setAccessible(true);
        // The recording must go to audio.amr under com.daltalin.swipe/audio on external storage.
        // Both sides are put through File so that separators compare alike.
        File audio = new File(Environment.getExternalStorageDirectory(), "com.daltalin.swipe/audio");
        assertEquals(new File(audio, "audio.amr").getPath(), new File(
                shadowOf((MediaRecorder) recorder.get(AudioRecoderUtils.getInstance())).getOutputPath()).getPath());
        new AudioRecoderUtils(audio.getPath()).cancelRecord();
    }

    /** The microphone's level as the recorder reports it to the Sound page. */
    static void speak(double db) throws Exception {
        // Calls the recorder's private listener directly with the given db and a time of 100, so
        // no microphone is needed.
        Field listener = AudioRecoderUtils.class.getDeclaredField("audioStatusUpdateListener");
        listener.setAccessible(true);
        ((AudioRecoderUtils.OnAudioStatusUpdateListener) listener.get(AudioRecoderUtils.getInstance()))
                .onUpdate(new MediaRecorder(), db, 100);
    }

    @Test
    public void musicAndSoundStartOnceRecordingIsAllowed() throws Exception {
        songs();
        // Only storage is granted. Play must start nothing, and opening the sound page must not
        // create a recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioRecoderUtils.mInstance = null;
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        View music = page(activity, 1);
        music.findViewById(R.id.mIVPlay).performClick();
        AppHost.idleFor(1000);
        MiusicFragment fragment = (MiusicFragment) AppHost.fragment(activity, 1);
        assertFalse(player(fragment).isPlaying());
        page(activity, 2);
        assertNull(AudioRecoderUtils.mInstance);

        // Once recording is also granted, play starts the first song, and the sound page builds
        // its recorder and sends Tools' saved sound colour with the scaled level.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page(activity, 1).findViewById(R.id.mIVPlay).performClick();
        AppHost.idleFor(1000);
        assertTrue(player(fragment).isPlaying());
        assertEquals("First", fragment.mTVMiusicName.getText().toString());
        page(activity, 2);
        speak(40);
        assertVoice(gatts[0], Color.red(Tools.getSoundColor()), Color.green(Tools.getSoundColor()),
                Color.blue(Tools.getSoundColor()), 255 * 40 / 100);
    }
}
