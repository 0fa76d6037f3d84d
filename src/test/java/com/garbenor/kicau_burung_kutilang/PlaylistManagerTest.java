/*
 * Runs one suite against each of three PlaylistManager IntentService classes, reaching their
 * static helpers and private fields by reflection. Tests build intents with act and expand. They
 * drive the service either through send, which starts it so that the worker thread handles the
 * intent, or through handle, which calls onHandleIntent on the test thread. The local broadcasts
 * that receiver collects into got are turned into text by outcome. The current playlist and
 * AudioService.playlist are static, so setUp clears both before each test. Blocking cases use a
 * named pipe, which holds a load or save open while CANCEL or the status checks run.
 */
package com.garbenor.kicau_burung_kutilang;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key, e.g. X + "FILENAME", X + "STATUS" or X + "PLAYLIST_ID".
     */
    private static final String X = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.";
    /**
     * This is a regular expression, not a name: call matches it against method names, so "get" +
     * CURRENT finds getLoadedPlaylist or getCurrentPlaylist, whichever the service declares.
     */
    private static final String CURRENT = "(Loaded|Current)Playlist";
    /**
     * Index k selects both the extra key and the string array, and the expand test reads the
     * arrays in this order as path, title, description and type.
     */
    private static final String[] KINDS = {"files", "titles", "descriptions", "track_types"};
    private static final long HOUR = 3600000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Each row becomes the single constructor argument, and the {0} pattern names each run
        // after its class.
        return Arrays.asList(new Object[][] {{Audioplayer_1588690824_553cd2e1c4_PlaylistManager.class},
                {Audioplayer_1588691089_42db1a78df_PlaylistManager.class},
                {Audioplayer_1588691192_2daff21112_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> cls;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcasts in arrival order; send and handle clear it first, so indices count from the
     * current call.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Read from the service's getPrefix; actions are prefix + "action." + name and broadcasts are
     * prefix + "broadcast." + name.
     */
    private String prefix;

    public PlaylistManagerTest(Class<? extends IntentService> cls) {
        this.cls = cls;
    }

    @Before
    public void setUp() {
        prefix = (String) call("getPrefix");
        // The cast passes null as the one argument; without it the varargs array itself would be
        // null, and invoke would see no arguments at all.
        call("set" + CURRENT, (Object) null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets broadcasts that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        write("p.json", json(System.currentTimeMillis()));
        // The timestamp is now, so the load succeeds with id p1; the item has only a path and a
        // title, so the description and type print as empty.
        assertEquals("PLAYLIST_LOADED p1", outcome(send(act("LOAD", "p.json"), 1).get(0)));
        assertEquals("/a.mp3|A||", item(current().items.get(0)));
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void loadAcceptsOnlyFilesWithinTheMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        // With no MAX_AGE extra the limit falls between 23 and 25 hours; a 5000 ms limit rejects a
        // 10 s old file; 0 accepts a file 100 hours old; a timestamp an hour in the future is
        // stale.
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now - 25 * HOUR, null));
        assertEquals("PLAYLIST_LOADED p1", load(now - 23 * HOUR, null));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now - 10000, 5000L));
        assertEquals("PLAYLIST_LOADED p1", load(now - 100 * HOUR, 0L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now + HOUR, null));
    }

    @Test
    public void loadReportsMissingEmptyAndBrokenFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", outcome(handle(act("LOAD", "none.json"))));
        // An empty filename ends in ERROR, unlike a missing or unparsable file, which gives
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", outcome(handle(act("LOAD", ""))));
        write("text.json", "not a playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", outcome(handle(act("LOAD", "text.json"))));
        assertNull(current());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaves() throws Exception {
        call("set" + CURRENT, original());
        // Waits for two broadcasts: the expand result first, then the save that
        // SAVE_AFTER_EXPANDING requests.
        List<Intent> b = send(expand("e.json", true), 2);
        assertEquals("PLAYLIST_EXPANDED p1", outcome(b.get(0)));
        assertEquals("PLAYLIST_SAVED", outcome(b.get(1)));
        Playlist p = current();
        // The header fields must carry over from original unchanged while the items are rebuilt.
        assertEquals(fields(original()), fields(p));
        assertSame(p, AudioService.playlist);
        String[][] a = new String[4][];
        for (int k = 0; k < 4; k++) {
            a[k] = app.getResources().getStringArray(array(k));
        }
        assertEquals(a[0].length, p.items.size());
        // Item i must be built from element i of each of the four arrays, in KINDS order.
        for (int i = 0; i < a[0].length; i++) {
            assertEquals(String.join("|", a[0][i], a[1][i], a[2][i], a[3][i]), item(p.items.get(i)));
        }
        // Reads e.json back with the loader directly to check that the save wrote the whole
        // expanded list.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "e.json");
        assertEquals(a[0].length, saved.createPlaylist(app).items.size());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndAName() throws Exception {
        // There is no current playlist yet, so both expanding and saving fail.
        assertEquals("ERROR ERROR_EXPANDING", outcome(handle(expand("e.json", true))));
        assertEquals("ERROR ERROR_SAVING", outcome(handle(act("SAVE", "s.json"))));
        call("set" + CURRENT, original());
        assertEquals("PLAYLIST_EXPANDED p1", outcome(handle(expand("e.json", false))));
        // With save false only the EXPANDED broadcast is sent.
        assertEquals(1, got.size());
        // An empty filename expands but skips the save without any broadcast, and writes no file.
        assertEquals("PLAYLIST_EXPANDED p1", outcome(handle(expand("", true))));
        assertEquals(1, got.size());
        assertFalse(new File(app.getFilesDir(), "e.json").exists());
        // A null filename leaves out the FILENAME extra, and with a save requested this reports
        // ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", outcome(handle(expand(null, true))));
    }

    @Test
    public void saveWritesTheCurrentPlaylistForALaterLoad() throws Exception {
        Playlist p = original();
        call("set" + CURRENT, p);
        Intent b = send(act("SAVE", "s.json"), 1).get(0);
        // The SAVED broadcast echoes the filename in its FILENAME extra.
        assertEquals("PLAYLIST_SAVED s.json", outcome(b) + " " + b.getStringExtra(X + "FILENAME"));
        call("set" + CURRENT, (Object) null);
        // Clearing the current playlist first ensures that what current() returns comes from this
        // LOAD.
        assertEquals("PLAYLIST_LOADED p1", outcome(send(act("LOAD", "s.json"), 1).get(0)));
        assertEquals(fields(p), fields(current()));
        AudioItem t = current().items.get(1);
        // The second item must keep its description, type and duration of 42 through the save and
        // load.
        assertEquals("/b.mp3|B|second|audio/ogg 42", item(t) + " " + t.duration);
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        // Opening a FIFO for reading waits for a writer, so the worker stays inside the load.
        var c = blocked(act("LOAD", "pipe"));
        // Waits until the loader field exists and reports loading, so that CANCEL arrives
        // mid-load.
        await(() -> loading(c.get()));
        // CANCEL goes through onStartCommand on the main thread as start id 2 while the worker is
        // still on start id 1.
        c.withIntent(act("CANCEL", null)).startCommand(0, 2);
        // Writing to the pipe releases the blocked open, so the load can go on and notice the
        // cancel.
        pipe(json(System.currentTimeMillis()));
        await(() -> got.size() == 1);
        c.destroy();
        assertEquals("ERROR CANCELLED_LOADING", outcome(got.get(0)));
        assertNull(current());
    }

    @Test
    public void cancelEndsAnExpand() throws Exception {
        Playlist p = original();
        call("set" + CURRENT, p);
        // CANCEL reaches onStartCommand just as the worker takes the EXPAND.
        var c = Robolectric.buildService(cls, act("CANCEL", null)).create().startCommand(0, 1);
        // The EXPAND is never queued; calling onHandleIntent directly makes it run strictly after
        // the CANCEL.
        invoke(c.get(), expand("e.json", true));
        c.destroy();
        assertEquals("ERROR CANCELLED_EXPANDING p1", outcome(got.get(0)));
        // A cancelled expand leaves the earlier playlist object as the current one.
        assertSame(p, current());
    }

    @Test
    public void statusHelpersReadWhatTheServiceLastSet() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        var c = blocked(act("LOAD", "pipe"));
        await(() -> status() == PlaylistStatus.LOADING);
        // While loading, only isLoadingOrExpanding reports true.
        assertEquals("true false false", helpers());
        // An hour-old file is inside the default limit, so the status becomes FRESH.
        pipe(json(System.currentTimeMillis() - HOUR));
        await(() -> got.size() == 1);
        assertEquals(PlaylistStatus.FRESH, status());
        // A SAVE to the pipe blocks on opening it for writing until pipe(null) reads it.
        c.withIntent(act("SAVE", "pipe")).startCommand(0, 2);
        await(() -> status() == PlaylistStatus.SAVING);
        assertEquals("false false true", helpers());
        pipe(null);
        await(() -> got.size() == 2);
        c.destroy();
        assertEquals(PlaylistStatus.SAVED, status());
        // Without the array id extras, EXPAND throws inside onHandleIntent, which arrives as
        // InvocationTargetException; the expanding status it left behind makes all three helpers
        // true.
        try {
            handle(act("EXPAND", null));
            fail("an expand needs its array ids");
        } catch (InvocationTargetException expected) {
            assertEquals("true true true", helpers());
        }
    }

    /**
     * Each helper is matched by its exact name and called with the application context; the
     * results are joined by spaces.
     */
    private String helpers() {
        return call("isLoadingOrExpanding", app) + " " + call("isExpanding", app) + " "
                + call("isSavingOrExpanding", app);
    }

    /**
     * Compares only the header fields; items are checked separately.
     */
    private static String fields(Playlist p) {
        return String.join("|", p.id, p.title, p.description, p.author, p.coverImage, p.copyright);
    }

    private static String item(AudioItem t) {
        return String.join("|", t.path, t.title, t.description, t.type);
    }

    /**
     * Builds a new playlist on each call; the second item fills every field, including duration
     * 42, for round-trip checks.
     */
    private static Playlist original() {
        return new Playlist("p1", "Birds", "Songs", "Garbenor", "cover.png", "(c) G", Arrays.asList(
                new AudioItem("/a.mp3", "A", "first", "audio/mpeg", 0L),
                new AudioItem("/b.mp3", "B", "second", "audio/ogg", 42L)));
    }

    private static String json(long timestamp) {
        // Smallest playlist file the tests need: a timestamp, id p1 and one item with only a path
        // and a title.
        return "{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"items\":[{\"path\":\"/a.mp3\",\"title\":\"A\"}]}";
    }

    private String load(long timestamp, Long maxAge) throws Exception {
        write("p.json", json(timestamp));
        Intent i = act("LOAD", "p.json");
        // The cast unboxes maxAge, so the extra is stored as a long and not through the
        // Serializable overload.
        return outcome(handle(maxAge == null ? i : i.putExtra(X + "MAX_AGE_MILLISECS", (long) maxAge)));
    }

    private Intent act(String action, String file) {
        Intent i = new Intent(prefix + "action." + action).setClass(app, cls);
        // A null file leaves out the FILENAME extra entirely rather than storing null.
        return file == null ? i : i.putExtra(X + "FILENAME", file);
    }

    private Intent expand(String file, boolean save) throws Exception {
        Intent i = act("EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", save);
        for (int k = 0; k < 4; k++) {
            // The key for k = 3, for example, is X + "TRACK_TYPES_RES_ID".
            i.putExtra(X + KINDS[k].toUpperCase() + "_RES_ID", array(k));
        }
        return i;
    }

    private int array(int k) throws Exception {
        // The array is named after the service class: for
        // Audioplayer_1588690824_553cd2e1c4_PlaylistManager and k = 1 it is
        // R.array.Audioplayer_1588690824_553cd2e1c4_titles; if no such field exists,
        // NoSuchFieldException is thrown.
        return R.array.class.getField(cls.getSimpleName().replace("PlaylistManager", KINDS[k])).getInt(null);
    }

    // Broadcast name, then status and playlist id where present.
    private String outcome(Intent b) {
        // Drops the prefix and the 10 characters of "broadcast.", leaving a name such as
        // PLAYLIST_LOADED.
        String s = b.getAction().substring(prefix.length() + 10);
        for (String e : new String[] {"STATUS", "PLAYLIST_ID"}) {
            s += b.hasExtra(X + e) ? " " + b.getStringExtra(X + e) : "";
        }
        return s;
    }

    // As Android runs it: onStartCommand on the main thread, onHandleIntent on the worker.
    private List<Intent> send(Intent i, int n) throws Exception {
        got.clear();
        var c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
        // await idles the main looper while polling, which delivers the local broadcasts queued
        // from the worker.
        await(() -> got.size() >= n);
        c.destroy();
        // Returns got itself, not a copy, so a later clear also empties the returned list.
        return got;
    }

    // Runs onHandleIntent here; gives the last broadcast.
    private Intent handle(Intent i) throws Exception {
        got.clear();
        var c = Robolectric.buildService(cls, i).create();
        try {
            invoke(c.get(), i);
        } finally {
            // The service is destroyed even when onHandleIntent throws, which the status test
            // relies on.
            c.destroy();
        }
        // Fails with IndexOutOfBoundsException if the action sent no broadcast.
        return got.get(got.size() - 1);
    }

    private void invoke(IntentService s, Intent i) throws Exception {
        // onHandleIntent is protected, hence the declared-method lookup and setAccessible.
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, i);
        // LocalBroadcastManager queues broadcasts on the main looper; idling it delivers them to
        // receiver before the caller reads got.
        ShadowLooper.idleMainLooper();
    }

    // Starts the intent with "pipe" a named pipe: the worker's open() waits for pipe().
    private ServiceController<? extends IntentService> blocked(Intent i) throws Exception {
        // Needs a mkfifo binary on the test machine; exit code 0 means the FIFO now exists in the
        // files directory.
        assertEquals(0, new ProcessBuilder("mkfifo", app.getFilesDir() + "/pipe").start().waitFor());
        return Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    // Writes text into the pipe (reads it if null) on a thread: a fault can't hang the test.
    private void pipe(String text) {
        Thread t = new Thread(() -> {
            try {
                if (text == null) {
                    Files.readAllBytes(new File(app.getFilesDir(), "pipe").toPath());
                } else {
                    write("pipe", text);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the pipe never gets its other end.
        t.setDaemon(true);
        t.start();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 5 ms for up to 5 s, idling the main looper each time so posted work runs;
        // the final assertTrue fails the test on timeout.
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    // True once the worker's loader has begun to load.
    private boolean loading(IntentService s) throws Exception {
        Field f = cls.getDeclaredField("loader");
        f.setAccessible(true);
        // loader is null until the worker begins the load, so the null check must come first.
        return f.get(s) != null && ((Playlist.PlaylistLoader) f.get(s)).isLoading();
    }

    private PlaylistStatus status() {
        // Matches whichever of readStatus or getStatus the service declares.
        return (PlaylistStatus) call("readStatus|getStatus", app);
    }

    private Playlist current() {
        return (Playlist) call("get" + CURRENT);
    }

    // Calls the service's static method matching the name.
    private Object call(String name, Object... args) {
        try {
            for (Method m : cls.getDeclaredMethods()) {
                // Takes the first declared method whose whole name matches; getDeclaredMethods has
                // no fixed order, so each pattern should match only one method.
                if (m.getName().matches(name)) {
                    m.setAccessible(true);
                    // The null receiver means only static methods can be called this way.
                    return m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including exceptions thrown by the method itself, become
            // AssertionError so that they fail the test.
            throw new AssertionError(e);
        }
        // Reached when no declared method matches the pattern.
        throw new AssertionError(name);
    }
}
