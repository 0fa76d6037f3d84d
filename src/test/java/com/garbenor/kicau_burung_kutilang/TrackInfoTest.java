/*
 * Runs for two player activities and checks the track details dialog opened by tapping a list row.
 * Metadata and failures are fed through Robolectric's ShadowMediaMetadataRetriever, keyed by each
 * track's path. tap waits on the main looper until progress dialog 3 has been removed, and
 * tapForDetails then reads the visible fields of dialog 2. A failed lookup must show a long toast,
 * open no dialog 2 and store the path in the activity's lookupPath. PlaylistCallbacks.read and
 * each activity's lookup listener are also called directly.
 */
package com.garbenor.kicau_burung_kutilang;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The order in which tapForDetails joins the text: title, artist, album, genre, comment,
     * duration.
     */
    private static final int[] FIELDS = { R.id.track_title, R.id.track_artist, R.id.track_album,
            R.id.track_genre, R.id.track_comment, R.id.track_duration };

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audioplayer_1588691089_42db1a78df.class },
                { Audioplayer_1588691192_2daff21112.class } });
    }

    private final Class<? extends AudioplayerActivity> screen;
    private AudioplayerActivity activity;

    public TrackInfoTest(Class<? extends AudioplayerActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() {
        // setup runs create through resume plus a visible layout, so the track list has rows to
        // tap.
        activity = Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void trackWithTagsShowsAllItsDetails() {
        tag(0, METADATA_KEY_ARTIST, "Garbenor");
        tag(0, METADATA_KEY_ALBUM, "Kicau");
        tag(0, METADATA_KEY_GENRE, "Birdsong");
        tag(0, METADATA_KEY_DURATION, "65000");
        // 65000 ms is 65 s, shown as 01:05; there is no comment tag, so that row shows empty.
        assertEquals(title(0) + "|Artist: Garbenor|Album: Kicau|Genre: Birdsong|Comment: |Duration: 01:05",
                tapForDetails(0));
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDurationAlone() {
        tag(1, METADATA_KEY_DURATION, "7000");
        // With no artist, album or genre tag those rows stay hidden; 7000 ms shows as 00:07.
        assertEquals(title(1) + "|Duration: 00:07", tapForDetails(1));
    }

    @Test
    public void unreadableOrMissingTrackToastsAndRecordsItsPath() {
        for (int i = 0; i < 2; i++) {
            // Track 0 fails with IllegalStateException and track 1 with IllegalArgumentException;
            // both must follow the same toast path.
            failOn(i, i == 0 ? new IllegalStateException() : new IllegalArgumentException());
            tap(i);
            // The count rises by one per tap, so each failure shows exactly one toast.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
            assertNull(shadowOf(activity).getDialogById(2));
            assertEquals(path(i), failedPath());
        }
    }

    // One tag of the three is enough for the details; the missing ones show empty.
    @Test
    public void oneTagIsEnoughForDetails() {
        tag(0, METADATA_KEY_GENRE, "Birdsong");
        // With no duration tag the duration shows 00:00.
        assertEquals(title(0) + "|Artist: |Album: |Genre: Birdsong|Comment: |Duration: 00:00",
                tapForDetails(0));
    }

    // The next track's dialog hides the rows and clears the fields of the one before.
    @Test
    public void detailsOfAnEarlierTrackDoNotLinger() {
        tag(0, METADATA_KEY_ARTIST, "Garbenor");
        tag(0, METADATA_KEY_DURATION, "65000");
        tapForDetails(0);
        // Track 1 has no tags, so the artist row that track 0 filled must be hidden again.
        assertEquals(title(1) + "|Duration: 00:00", tapForDetails(1));
    }

    // -3: no file, -1: can't be read; the listener records the path for -3 and -1 only.
    @Test
    public void lookupStatusCodesAndWhichAreRecorded() {
        failOn(0, new IllegalArgumentException());
        failOn(1, new RuntimeException());
        // IllegalArgumentException maps to -3, and any other RuntimeException maps to -1.
        assertEquals(-3, PlaylistCallbacks.read(activity.tracks.get(0)).status);
        assertEquals(-1, PlaylistCallbacks.read(activity.tracks.get(1)).status);
        AudioItem item = activity.tracks.get(0);
        // Each activity pairs with its own listener class, which writes that activity's
        // lookupPath.
        PlaylistCallbacks.Listener listener = activity instanceof Audioplayer_1588691089_42db1a78df
                ? new AudioItemLookupListener((Audioplayer_1588691089_42db1a78df) activity, item)
                : new Audioplayer_1588691192_2daff21112.LookupListener((Audioplayer_1588691192_2daff21112) activity, item);
        listener.onStatus("a", 0);
        listener.onStatus("b", -2);
        // Statuses 0 and -2 must leave lookupPath unset.
        assertNull(failedPath());
        listener.onStatus("c", -3);
        assertEquals("c", failedPath());
        listener.onStatus("d", -1);
        assertEquals("d", failedPath());
    }

    private String path(int i) {
        return activity.tracks.get(i).path;
    }

    private String title(int i) {
        return activity.tracks.get(i).title;
    }

    private void tag(int i, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(path(i), key, value);
    }

    private void failOn(int i, RuntimeException e) {
        // Keyed by DataSource, so the exception is raised when the retriever's data source is set
        // to that path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path(i)), e);
    }

    private String failedPath() {
        // Each activity class declares its own lookupPath, hence a cast for each type.
        return activity instanceof Audioplayer_1588691089_42db1a78df
                ? ((Audioplayer_1588691089_42db1a78df) activity).lookupPath
                : ((Audioplayer_1588691192_2daff21112) activity).lookupPath;
    }

    private Dialog details() {
        return shadowOf(activity).getDialogById(2);
    }

    // Taps track i: dialog 3 shows until the lookup's result has been applied. (Robolectric's
    // removeDialog drops the dialog from the Activity without dismissing it.)
    private void tap(int i) {
        ListView list = activity.findViewById(R.id.tracks);
        // The position and the id are both i; the row view must already be laid out.
        list.performItemClick(list.getChildAt(i), i, i);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing right after the tap, before the lookup's result
        // arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(progress, shadowOf(activity).getDialogById(3));
        // Idles the main looper until dialog 3 is gone or 5 s have passed, giving the posted
        // lookup result the chance to run.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(activity).getDialogById(3) != null
                && System.currentTimeMillis() < end; Thread.yield())
            ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // Taps track i and gives the visible fields of dialog 2, joined by '|'.
    private String tapForDetails(int i) {
        tap(i);
        assertTrue(details().isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : FIELDS) {
            TextView field = details().findViewById(id);
            // Hidden rows are skipped, so text left over from an earlier track does not count.
            if (field.getVisibility() == View.VISIBLE)
                text.append(text.length() > 0 ? "|" : "").append(field.getText());
        }
        return text.toString();
    }
}
