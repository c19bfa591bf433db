package com.tortevik.jukebox;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: the storage permission, the media store
 * (standin.MediaStoreProvider over a music folder), binding and starting the app's services, and
 * what MediaPlayer needs to know of each file, and the device's audio effects. Shared by the tests
 * and the start example; robolectric.properties lists its shadows for every run.
 */
public class Host {

    public static MusicService musicService;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    public static void grantStorage() {
        shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers the media-store stand-in over the folder, and tells MediaPlayer about its MP3 files. */
    public static void mediaStore(File musicDir) {
        System.setProperty(MediaStoreProvider.MUSIC_DIR_PROPERTY, musicDir.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mediaInfos(musicDir);
    }

    private static void mediaInfos(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) mediaInfos(f);
            else if (f.getName().endsWith(".mp3")) mediaInfo(f);
        }
    }

    /** Gives MediaPlayer the file's duration, as read from the file. */
    public static void mediaInfo(File mp3) {
        try {
            int ms = (int) new Mp3File(mp3.getAbsolutePath()).getLengthInMilliseconds();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a short silent MP3 (MPEG-1 layer III frames) with an ID3v2.4 tag. */
    public static File mp3(File dir, String name, String title, String artist, String album, String year, String genre) throws Exception {
        dir.mkdirs();
        File raw = new File(dir, name + ".raw");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < 40; i++) out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw.getAbsolutePath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setYear(year);
        tag.setGenreDescription(genre);
        mp3.setId3v2Tag(tag);
        File file = new File(dir, name);
        mp3.save(file.getAbsolutePath());
        raw.delete();
        return file;
    }

    /**
     * Creates MusicService as Android would and hands its binder to every bindService call. Its
     * MediaPlayers answer a call in the wrong state as a device does: onError, then onCompletion.
     */
    public static MusicService bindMusicService() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        musicService = Robolectric.buildService(MusicService.class).create().get();
        Intent intent = new Intent(app(), MusicService.class);
        shadowApp().setComponentNameAndServiceForBindService(new ComponentName(app(), MusicService.class), musicService.onBind(intent));
        return musicService;
    }

    /**
     * Waits for scan threads that an earlier test left running: they would write DbUpdateService's
     * static state while this test's scan runs (one process holds a single device's app here).
     */
    private static void awaitEarlierScans() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(DbUpdateService.class.getName() + "$Thread")) {
                    try {
                        thread.getKey().join(30000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
            }
        }
    }

    /** Runs each service the app has started since the last call (MusicService is already running). */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowApp().getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MusicService.class.getName()) && musicService != null) {
                musicService.onStartCommand(intent, 0, 1);
            } else if (name.equals(DbUpdateService.class.getName())) {
                Robolectric.buildService(DbUpdateService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Starts Jukebox from the launcher intent, with the services bound and started. */
    public static ActivityController<Jukebox> launch() {
        awaitEarlierScans();
        if (musicService == null || musicService.getApplication() != app()) bindMusicService();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<Jukebox> controller = Robolectric.buildActivity(Jukebox.class, launcher).setup();
        runStartedServices();
        idle(1000);
        return controller;
    }

    /**
     * Waits for the first-run dialog's scan to end, artists included (the app's "Database Update
     * complete!" toast), and presses its Done button. Done is enabled once the tracks are stored,
     * before the artist pass; a user reads the dialog before pressing it.
     */
    public static void finishFirstRun() throws InterruptedException {
        Dialog firstRun = ShadowDialog.getLatestDialog();
        waitFor(() -> firstRun.findViewById(R.id.btnDone).isEnabled() && ShadowToast.showedToast("Database Update complete!"), 30000);
        firstRun.findViewById(R.id.btnDone).performClick();
    }

    /** Runs the main looper in 500 ms ticks until the condition holds (background threads run meanwhile). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(500);
            runStartedServices();
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run for the given time (the app polls on 500 ms ticks). */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Clicks the navigation drawer's entry with this name, as the user does, expanding Browse first
     * when the entry is one of its children. The activity runs it on its next 500 ms tick.
     */
    public static void drawerEntry(Jukebox jukebox, String name) {
        RecyclerView drawer = jukebox.findViewById(R.id.drawerlist);
        if (clickDrawerRow(drawer, name)) return;
        if (!clickDrawerRow(drawer, "Browse") || !clickDrawerRow(drawer, name)) throw new AssertionError("no drawer entry " + name);
    }

    /** Scrolls the drawer's rows into view one by one and clicks the first entry, parent or child, showing the name. */
    private static boolean clickDrawerRow(RecyclerView drawer, String name) {
        int[][] rows = {{R.id.txtParentItem, R.id.layoutParentItem}, {R.id.txtChildItem, R.id.layoutChildItem}};
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            drawer.scrollToPosition(i);
            idle(100);
            RecyclerView.ViewHolder holder = drawer.findViewHolderForAdapterPosition(i);
            for (int[] ids : rows) {
                TextView text = holder == null ? null : holder.itemView.findViewById(ids[0]);
                if (text != null && text.getVisibility() == View.VISIBLE && name.equals(text.getText().toString())) {
                    holder.itemView.findViewById(ids[1]).performClick();
                    idle(1000);
                    return true;
                }
            }
        }
        return false;
    }

    /** The row's view as the list's adapter makes it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the view's first TextView, depth first. */
    public static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    /**
     * BroadcastReceiver.peekService as Android answers it: the binder of the running MusicService
     * (Robolectric answers null).
     */
    @Implements(BroadcastReceiver.class)
    public static class PeekService extends ShadowBroadcastReceiver {
        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return musicService != null && service.getComponent().getClassName().equals(MusicService.class.getName()) ? musicService.onBind(service) : null;
        }
    }

    // ---- the device's audio effects, for Robolectric's AudioEffect shadow ----

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    /**
     * A device equalizer: 5 bands of -15..+15 dB (band levels start flat) and the presets
     * "Normal" and "Rock". ShadowEqualizer gives the band count only.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        private static final int[] EDGES = {60000, 230000, 910000, 3600000, 14000000, 20000000};
        private static final String[] PRESETS = {"Normal", "Rock"};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
            int param = key.getInt(0);
            int arg = key.limit() >= 8 ? key.getInt(4) : 0;
            switch (param) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of((ByteBuffer) buffer(4).putShort((short) -1500).putShort((short) 1500).flip());
                case Equalizer.PARAM_BAND_LEVEL:
                case Equalizer.PARAM_CURRENT_PRESET:
                    return Optional.of((ByteBuffer) buffer(2).putShort((short) 0).flip());
                case Equalizer.PARAM_BAND_FREQ_RANGE:
                    return Optional.of((ByteBuffer) buffer(8).putInt(EDGES[arg]).putInt(EDGES[arg + 1]).flip());
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of((ByteBuffer) buffer(2).putShort((short) PRESETS.length).flip());
                case Equalizer.PARAM_GET_PRESET_NAME:
                    byte[] name = (PRESETS[arg] + "\0").getBytes();
                    return Optional.of(ByteBuffer.wrap(name));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }
    }

    /** A device bass boost with strength support, starting at 0. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            if (param == BassBoost.PARAM_STRENGTH_SUPPORTED) return Optional.of((ByteBuffer) buffer(4).putInt(1).flip());
            if (param == BassBoost.PARAM_STRENGTH) return Optional.of((ByteBuffer) buffer(2).putShort((short) 0).flip());
            return Optional.empty();
        }
    }
}
