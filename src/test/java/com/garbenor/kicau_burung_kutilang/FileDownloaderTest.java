/*
 * Runs FileDownloader under Robolectric against a local HttpServer on a free port, recording each
 * broadcast together with the last segment of its action. The server answers every path with the
 * same body. It sends Content-Type text/html for .html paths and audio/mpeg for all others, and
 * status 404 for paths containing 404. For /slow paths it writes the body in stages held by two
 * latches, so a test can cancel mid-download. Jobs go straight to onStartCommand with rising start
 * ids, and await idles the main looper until the background work has broadcast.
 */
package com.garbenor.kicau_burung_kutilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String E = "com.garbenor.kicau_burung_kutilang.extra.";
    /**
     * The same 25-byte body is served for every path, with its length sent up front, so progress
     * can be checked against it.
     */
    private static final byte[] BODY = "ID3 kicau burung kutilang".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final List<String> acts = new ArrayList<>();
    /**
     * gate holds a /slow response after its first 4 bytes and rest holds it after 8; tearDown
     * releases both so no server thread stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
            acts.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private ServiceController<FileDownloader> controller;
    private File dir;
    private File file;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            accept = x.getRequestHeaders().getFirst("Accept");
            String p = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is always the full body length, even for 404.
            x.sendResponseHeaders(p.contains("404") ? 404 : 200, BODY.length);
            OutputStream out = x.getResponseBody();
            int n = 0;
            // Writes bytes 0 to 3, waits on gate, writes 4 to 7, waits on rest, then sends the
            // remaining 17 bytes from offset 8.
            if (p.startsWith("/slow")) {
                out.write(BODY, 0, 4);
                out.flush();
                hold(gate);
                out.write(BODY, 4, 4);
                out.flush();
                hold(rest);
                n = 8;
            }
            out.write(BODY, n, BODY.length - n);
            x.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(FileDownloader.class).create();
        dir = context.getFilesDir();
        file = new File(dir, "out.mp3");
    }

    private static void hold(CountDownLatch latch) {
        try {
            // Waits at most 5 seconds, so a latch that is never opened still lets the response
            // finish.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @After
    public void tearDown() {
        gate.countDown();
        rest.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Passing null leaves out either extra, for the invalid-parameter cases; TO_PATH takes a
     * File's path, which may name a file or a folder.
     */
    private Intent job(String from, Object to) {
        Intent i = new Intent(context, FileDownloader.class);
        if (from != null)
            i.putExtra(E + "FROM_URI", url(from));
        return to == null ? i : i.putExtra(E + "TO_PATH", to.toString());
    }

    private void start(Intent i) {
        // Each call gets a new start id, as successive starts would on a device.
        controller.get().onStartCommand(i, 0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until n broadcasts of action have arrived; returns the last. */
    private Intent await(String action, int n) throws InterruptedException {
        // Polls every 5 ms for up to 5 seconds and counts matching names, so repeated broadcasts
        // of one kind can be awaited in turn.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            if (acts.stream().filter(action::equals).count() >= n)
                return got.get(acts.lastIndexOf(action));
        }
        fail("no " + action + " in " + acts);
        return null;
    }

    private void cancel(String from, long ts) {
        // A cancel is matched against a running download by its URL and by a timestamp compared
        // with the job's TIMESTAMP.
        start(new Intent("com.garbenor.kicau_burung_kutilang.FileDownloader.action.CANCEL")
                .putExtra(E + "FROM_URI", url(from)).putExtra(E + "TIMESTAMP", ts));
    }

    private void startSlow() throws InterruptedException {
        // The job's stamp is 1000. Waiting for the first PROGRESS makes sure the download is
        // underway and blocked on gate.
        start(job("/slow.mp3", file).putExtra(E + "TIMESTAMP", 1000L));
        await("PROGRESS", 1);
    }

    @Test
    public void downloadsToAFileAndToAFolder() throws Exception {
        // The Accept header reaches the request, as accept shows below; text/html is listed as
        // unacceptable, but this response is audio/mpeg.
        start(job("/a/song.mp3", file).putExtra(E + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        assertEquals(file.getPath(), await("DOWNLOADED", 1).getStringExtra(E + "TO_PATH"));
        assertEquals("DOWNLOADING", acts.get(0));
        // The last PROGRESS reports all 25 bytes, and its total matches the body length.
        Intent progress = got.get(acts.lastIndexOf("PROGRESS"));
        assertEquals(BODY.length, progress.getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(E + "TOTAL_BYTES", 0));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);

        // With a folder as TO_PATH, the file is named after the URL's last path segment, song.mp3.
        start(job("/a/song.mp3", dir));
        File named = new File(dir, "song.mp3");
        assertEquals(named.getPath(), await("DOWNLOADED", 2).getStringExtra(E + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void keepsAnExistingFileUnlessOverwriting() throws Exception {
        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false and the file present, only DOWNLOADED is sent and the old content
        // stays.
        start(job("/song.mp3", file).putExtra(E + "OVERWRITE", false));
        await("DOWNLOADED", 1);
        assertEquals("[DOWNLOADED]", acts.toString());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));

        // Without the extra, the existing file is replaced, so overwriting is what happens when
        // OVERWRITE is absent.
        start(job("/song.mp3", file));
        await("DOWNLOADED", 2);
        assertTrue(acts.contains("DOWNLOADING"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsBadParametersHttpErrorsAndUnacceptableTypes() throws Exception {
        // A missing FROM_URI and a missing TO_PATH each give the message "Invalid parameters".
        start(job(null, file));
        assertEquals("Invalid parameters", await("ERROR", 1).getStringExtra(E + "ERROR_MESSAGE"));
        start(job("/song.mp3", null));
        assertEquals("Invalid parameters", await("ERROR", 2).getStringExtra(E + "ERROR_MESSAGE"));
        start(job("/404.mp3", file));
        assertTrue(await("ERROR", 3).getStringExtra(E + "ERROR_MESSAGE").contains("404"));
        // audio/mpeg is listed too, but the error names text/html, the type the server sent.
        start(job("/page.html", file).putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("audio/mpeg", "text/html"))));
        assertTrue(await("ERROR", 4).getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(acts.contains("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        startSlow();
        // The cancel is handled at once on the main thread: CANCELLED is broadcast and the service
        // stops itself while the download is still blocked.
        cancel("/slow.mp3", 1000L);
        assertTrue(acts.contains("CANCELLED"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Releasing gate lets the download thread see the cancel and send a second CANCELLED.
        gate.countDown();
        await("CANCELLED", 2);
        assertFalse(acts.contains("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelWithNoExtrasStopsAnyDownload() throws Exception {
        startSlow();
        // A CANCEL with neither URL nor timestamp still matches the running download.
        start(new Intent("com.garbenor.kicau_burung_kutilang.FileDownloader.action.CANCEL"));
        assertTrue(acts.contains("CANCELLED"));
        gate.countDown();
        await("CANCELLED", 2);
        assertFalse(file.exists());
    }

    @Test
    public void cancelForAnotherUrlOrAnOlderStampIsIgnored() throws Exception {
        startSlow();
        // Neither cancel matches: the first has another URL, and 999 is older than the job's 1000.
        cancel("/other.mp3", 2000L);
        cancel("/slow.mp3", 999L);
        gate.countDown();
        rest.countDown();
        await("DOWNLOADED", 1);
        // the ignored cancels, queued behind the download, report nothing
        start(job("/song.mp3", new File(dir, "next.mp3")));
        await("DOWNLOADED", 2);
        assertFalse(acts.contains("CANCELLED") || acts.contains("ERROR"));
        // The slow download was written in full despite the two cancels.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }
}
