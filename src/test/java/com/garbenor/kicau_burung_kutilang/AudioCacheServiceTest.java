/*
 * Drives AudioCacheService under Robolectric without real downloads or background threads of its
 * own. Tests call the service directly, take the service intents it starts from the shadow
 * application, and play the FileDownloader, loader, saver and updater roles by hand. A local
 * receiver records every AudioCache broadcast in got, so a test can check the last one of a name
 * or the order of status changes. The main looper is idled after each step so that broadcasts and
 * work posted to it run before the next assertion.
 */
package com.garbenor.kicau_burung_kutilang;

import static com.garbenor.kicau_burung_kutilang.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and class name used below.
     */
    private static final String P = "com.garbenor.kicau_burung_kutilang.";
    private static final String U = "http://example.com/a/song.mp3";
    private static final String V = "http://example.com/b/bird.ogg";
    private Application app;
    /**
     * Every broadcast received, in arrival order; a test may clear it to ignore earlier ones.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the two group names the tests switch between.
        AudioCacheService.registerCache("a", null);
        AudioCacheService.registerCache("b", null);
        IntentFilter filter = new IntentFilter();
        for (String b : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR STATUS_CHANGE".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + b);
        // An intent matches a filter only if the filter lists each of its categories, so this lets
        // through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // a client binds and calls the service through its binder
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast assumes onBind returns a ServiceBinder for this service; tests then call the
        // service's methods directly.
        svc = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /** LocalBroadcastManager outlives a test: leave no receiver behind. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void cmd(String action, String key, String value) {
        // Sends the action with one string extra straight to onStartCommand with start id 1, then
        // idles the main looper.
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + key, value), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The next service started of that class, skipping others, or null. */
    private Intent next(String cls) {
        // Each call takes intents off the shadow's started-service queue, so intents of other
        // classes skipped here are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(P + cls))
                return i;
        return null;
    }

    /** Plays FileDownloader: its broadcast carries the extras it was started with. */
    private void fd(Intent started, String what) {
        // putExtras copies every extra of the start intent, so the service gets back the same
        // TO_PATH and other extras it sent out.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(started));
        ShadowLooper.idleMainLooper();
    }

    /** Plays the next started loader, saver or updater as Android would. */
    private void play(String cls) {
        Intent i = next(cls);
        // Builds the named service with the intent and calls onHandleIntent on the test thread, so
        // its work is done before the looper is idled.
        if (cls.endsWith("Loader"))
            Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        else if (cls.endsWith("Saver"))
            Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        else
            Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
        ShadowLooper.idleMainLooper();
    }

    /** Downloads a URI into the current group; returns its cache path. */
    private String fetch(String uri) {
        // Works only when the request is accepted and the next started FileDownloader belongs to
        // this URI.
        assertTrue(svc.requestDownload(uri, false, false, null));
        Intent d = next("FileDownloader");
        fd(d, "DOWNLOADED");
        // The path the service chose, read from the start intent; no file is created on disk.
        return d.getStringExtra(P + "extra.TO_PATH");
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent received(String b) {
        Intent last = null;
        // Scans the whole list so that the latest matching broadcast wins.
        for (Intent i : got)
            if (i.getAction().equals(P + "AudioCache.broadcast." + b))
                last = i;
        return last;
    }

    /** Idles the main looper until the broadcast came from a background task, ~5 s at most. */
    private Intent await(String b) throws InterruptedException {
        // Sleeping lets a background task finish; idling then delivers what it posted to the main
        // looper.
        for (int n = 0; received(b) == null && n < 500; n++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return received(b);
    }

    private static String path(Intent i) {
        return i.getStringExtra(P + "extra.TO_PATH");
    }

    private CacheItem.Status st(String uri) {
        return svc.getCacheItem(uri).status;
    }

    @Test
    public void downloadActionCachesTheFileAndSavesTheGroup() {
        svc.setCurrentFile("a");
        cmd("DOWNLOAD", "FROM_URI", U);
        assertEquals(QUEUED, st(U));
        Intent d = next("FileDownloader");
        String path = path(d);
        assertEquals(svc.getCacheDirectory(), new File(path).getParent());
        assertEquals("audio/*", d.getStringExtra(P + "extra.ACCEPT_HEADER"));
        fd(d, "DOWNLOADING");
        assertEquals(DOWNLOADING, st(U));
        // The service stays in the foreground while a download runs and leaves it once the
        // download ends.
        assertFalse(shadowOf(svc).isForegroundStopped());
        fd(d, "DOWNLOADED");
        assertTrue(svc.isCached(U));
        assertEquals(path, svc.getCachedPath(U));
        assertEquals(path, path(received("DOWNLOADED")));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // A finished download starts a saver for the current group a.
        assertEquals("a", next("AudioCacheSaver").getStringExtra(P + "extra.FILENAME"));
        // Collects the STATUS_CHANGE broadcasts for U, whose STATUS extra names the status, so
        // their order can be checked.
        List<String> statuses = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().endsWith("STATUS_CHANGE") && U.equals(i.getStringExtra(P + "extra.FILE")))
                statuses.add(i.getStringExtra(P + "extra.STATUS"));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
    }

    @Test
    public void cachedUriWithItsFileIsAlreadyInCache() throws Exception {
        String path = fetch(U);
        // The file must exist for the entry to count as already in cache; fetch only records the
        // path.
        assertTrue(new File(path).createNewFile());
        cmd("DOWNLOAD", "FROM_URI", U);
        assertEquals(path, path(received("ALREADY_IN_CACHE")));
        assertNull(next("FileDownloader"));
        assertEquals(READY, st(U));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // a request with no URI starts nothing and leaves no foreground either
        assertFalse(svc.requestDownload("", false, false, null));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cachedUriWhoseFileIsGoneIsNotInCache() {
        String path = fetch(U);
        // DELETE of a file already gone resets the item without a DELETED broadcast
        cmd("DELETE", "FROM_URI", U);
        assertFalse(svc.isCached(U));
        assertEquals(READY, st(U));
        assertNull(received("DELETED"));
        assertFalse(svc.deleteCache(U));
        // The second fetch again records the path without a file, which sets up the re-download
        // below.
        fetch(U);
        assertTrue(svc.isCached(U));
        // a download request while the file is missing downloads again
        assertTrue(svc.requestDownload(U, false, false, null));
        assertNull(received("ALREADY_IN_CACHE"));
        // The re-download reuses the path chosen the first time.
        assertEquals(path, path(next("FileDownloader")));
        // a request for a pending URI starts no second download
        assertTrue(svc.requestDownload(U, false, false, null));
        assertNull(next("FileDownloader"));
    }

    @Test
    public void cancelDownloadSendsCancelAndCancelledMarksTheItem() {
        svc.requestDownload(U, false, false, null);
        Intent d = next("FileDownloader");
        // A cancel is sent even while the download is only queued, before any DOWNLOADING
        // broadcast.
        svc.cancelDownload(U);
        Intent c = next("FileDownloader");
        assertEquals(P + "FileDownloader.action.CANCEL", c.getAction());
        assertEquals(U, c.getStringExtra(P + "extra.FROM_URI"));
        fd(d, "DOWNLOADING");
        // A second cancel while downloading sends another CANCEL.
        svc.cancelDownload(U);
        assertEquals(P + "FileDownloader.action.CANCEL", next("FileDownloader").getAction());
        fd(d, "CANCELLED");
        assertEquals(CANCELLED, st(U));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Once the downloader has reported CANCELLED, a further cancel starts nothing.
        svc.cancelDownload(U);
        assertNull(next("FileDownloader"));
    }

    @Test
    public void downloaderErrorMarksTheItemAndIsReported() {
        svc.requestDownload(U, false, false, null);
        Intent d = next("FileDownloader");
        // The downloader's error carries the start extras plus ERROR_MESSAGE, which the service
        // passes on in its own ERROR broadcast.
        fd(d.putExtra(P + "extra.ERROR_MESSAGE", "HTTP 404"), "ERROR");
        assertEquals(ERROR, st(U));
        assertEquals("HTTP 404", received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertFalse(svc.isCached(U));
    }

    @Test
    public void deleteActionDeletesTheCachedFile() throws Exception {
        String path = fetch(U);
        assertTrue(new File(path).createNewFile());
        cmd("DELETE", "FROM_URI", U);
        // Deletion reports from a background task, so await is used instead of received.
        assertEquals(path, path(await("DELETED")));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(U));
        assertEquals(READY, st(U));
    }

    @Test
    public void savedGroupLoadsBackWithTheSameItems() {
        svc.setCurrentFile("a");
        play("AudioCacheLoader");
        // no file for the group yet
        assertNotNull(received("ERROR"));
        String path = fetch(U);
        // Playing the saver started by the finished download writes group a's file.
        play("AudioCacheSaver");
        svc.setStatus(V, ERROR);
        // V's status was set only in memory; SAVE_CACHE writes U and V together.
        cmd("SAVE_CACHE", "FILENAME", "a");
        play("AudioCacheSaver");
        assertEquals("a", received("SAVED").getStringExtra(P + "extra.FILENAME"));
        // changed after the save: the loaded items win, items it lacks are merged in
        svc.setStatus(U, CANCELLED);
        svc.setStatus("c", QUEUED);
        cmd("LOAD_CACHE", "FILENAME", "a");
        play("AudioCacheLoader");
        assertEquals("a", received("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(svc.isCached(U));
        assertEquals(path, svc.getCachedPath(U));
        // Worked case: U is CANCELLED in memory and DOWNLOADED in the file, so it ends DOWNLOADED;
        // c exists only in memory and keeps QUEUED.
        assertEquals(DOWNLOADED, st(U));
        assertEquals(ERROR, st(V));
        assertEquals(QUEUED, st("c"));
    }

    @Test
    public void switchedGroupIsSavedAndPrefetchMergesIt() throws Exception {
        svc.setCurrentFile("a");
        play("AudioCacheLoader");
        String path = fetch(U);
        svc.setCurrentFile("b");
        // The saver played here writes group a's file, checked just below, and group b starts
        // without U.
        play("AudioCacheSaver");
        assertTrue(app.getFileStreamPath("a").exists());
        assertFalse(svc.hasItem(U));
        play("AudioCacheLoader");
        svc.setStatus(V, QUEUED);
        // Clears earlier broadcasts so that the LOADED check can only match the prefetch.
        got.clear();
        svc.prefetchCache("a");
        play("AudioCacheLoader");
        assertEquals("a", received("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(svc.isCached(U));
        assertEquals(path, svc.getCachedPath(U));
        assertEquals(QUEUED, st(V));
        // the merged group stays under the current name; the prefetched file goes for good
        assertSame(AudioCacheService.getCache("b").getCacheItem(U), svc.getCacheItem(U));
        assertNull(AudioCacheService.getCache("a"));
        // The prefetched file is removed in the background, so the test polls for about 5 seconds.
        for (int n = 0; app.getFileStreamPath("a").exists() && n < 500; n++)
            Thread.sleep(10);
        assertFalse(app.getFileStreamPath("a").exists());
        // With group a gone, a second prefetch starts no loader.
        svc.prefetchCache("a");
        assertNull(next("AudioCacheLoader"));
    }

    @Test
    public void downloadOfAnotherGroupIsRecordedThroughTheUpdater() {
        svc.setCurrentFile("a");
        svc.requestDownload(U, false, false, null);
        Intent d = next("FileDownloader");
        svc.setCurrentFile("b");
        // The download finishes after the switch to b, so it is not recorded in b and no
        // DOWNLOADED is sent yet.
        fd(d, "DOWNLOADED");
        assertFalse(svc.hasItem(U));
        assertNull(received("DOWNLOADED"));
        // Playing the updater sends the DOWNLOADED broadcast and lets the service leave the
        // foreground.
        play("AudioCacheUpdater");
        assertEquals(path(d), path(received("DOWNLOADED")));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // the updater wrote the download into group a's file
        svc.prefetchCache("a");
        play("AudioCacheLoader");
        assertTrue(svc.isCached(U));
        assertEquals(path(d), svc.getCachedPath(U));
    }

    @Test
    public void missingGroupFilesAreReportedOrSkipped() {
        // a prefetch of a missing group is silent and never tried again
        svc.prefetchCache("b");
        play("AudioCacheLoader");
        assertNull(received("ERROR"));
        svc.prefetchCache("b");
        assertNull(next("AudioCacheLoader"));
        // an updater whose group is neither registered nor saved fails; the download ends
        svc.setCurrentFile("a");
        svc.requestDownload(U, false, false, null);
        Intent d = next("FileDownloader");
        svc.setCurrentFile("b");
        AudioCacheService.registerCache("a", null);
        fd(d, "DOWNLOADED");
        play("AudioCacheUpdater");
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(received("DOWNLOADED"));
    }

    @Test
    public void fullMapEvictsItsLeastRecentlyUsedItem() throws Exception {
        // U is fetched before V, so U is the least recently used entry; only U's file is created
        // on disk.
        String path = fetch(U);
        assertTrue(new File(path).createNewFile());
        String gone = fetch(V);
        // Adds u2 up to u{size}, that is size - 1 entries, which with U and V makes size + 1.
        // Example: size 10 gives u2 to u10, nine entries, plus two, making eleven, so U is
        // evicted.
        for (int i = 2; i < AudioCacheService.defaultCacheSize() + 1; i++)
            svc.setStatus("u" + i, READY);
        assertEquals(path, path(await("DELETED")));
        assertFalse(new File(path).exists());
        assertFalse(svc.hasItem(U));
        assertTrue(svc.hasItem(V));
        // the next eviction finds no file to delete
        svc.setStatus("x", READY);
        // V goes next, and its file was never created, so the ERROR names the missing path.
        assertEquals(V, await("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(gone));
        assertFalse(svc.hasItem(V));
    }
}
