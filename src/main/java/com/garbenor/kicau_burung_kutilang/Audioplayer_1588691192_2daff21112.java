/*
 * The second player screen. It follows the base class's lookup flow, with its listener and
 * handlers as nested classes. LookupListener keeps the path of a failed lookup in lookupPath and
 * passes each result to applyLoadResult, which picks ErrorToast, TrackInfoDialogCallback or
 * RefreshTask. Each handler removes dialog 3, resets the view, fills the fields, writes them
 * through updateTrackView and shows dialog 2; the handlers differ in when prepareTrackDialog runs.
 * Duration has no field here and is found by matching trackPath among tracks.
 */
package com.garbenor.kicau_burung_kutilang;

import android.os.Bundle;
import android.widget.Toast;

/**
 * Audio player screen.
 */
public class Audioplayer_1588691192_2daff21112 extends AudioplayerActivity {
    // The path of the last track whose lookup failed.
    String lookupPath;
    // The fields that dialog 2 shows.
    String trackTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String comment = "";
    String trackPath = "";
    // Whether dialog 2 shows artist, album, genre and comment.
    boolean showDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTracks(R.array.Audioplayer_1588691192_2daff21112_files,
                R.array.Audioplayer_1588691192_2daff21112_titles,
                R.array.Audioplayer_1588691192_2daff21112_descriptions,
                R.array.Audioplayer_1588691192_2daff21112_track_types);
    }

    @Override
    void lookup(AudioItem item) {
        PlaylistCallbacks.lookup(item, new LookupListener(this, item));
    }

    /**
     * Applies a lookup result: the details of a track with tags, the title and duration of one
     * without, or the error toast when the track could not be read.
     */
    static void applyLoadResult(Audioplayer_1588691192_2daff21112 player, AudioItem item,
                                LoadResult result) {
        // Only the status decides failure, so even a non-null trackInfo gets the toast when the
        // status is UNREADABLE or NO_FILE.
        if (result.status == LoadResult.UNREADABLE || result.status == LoadResult.NO_FILE)
            new ErrorToast(player).run();
        else if (result.trackInfo != null)
            new TrackInfoDialogCallback(player, item).onTrackInfo(result.trackInfo);
        else
            new RefreshTask(player, item).run();
    }

    /**
     * Writes the fields into the track view, with the duration of the track at trackPath.
     */
    static void updateTrackView(Audioplayer_1588691192_2daff21112 player) {
        // Starting at 0 means a trackPath that matches no track shows 0:00.
        long duration = 0;
        for (AudioItem item : player.tracks) {
            if (item.path.equals(player.trackPath))
                duration = item.duration;
        }
        player.writeView(player.trackTitle, player.artist, player.album, player.genre,
                player.comment, duration);
    }

    /**
     * Resets the track view.
     */
    static void resetTrackView(Audioplayer_1588691192_2daff21112 player) {
        player.showDetails = false;
        player.resetView();
    }

    /**
     * Prepares dialog 2.
     */
    static void prepareTrackDialog(Audioplayer_1588691192_2daff21112 player) {
        player.showDetailRows(player.showDetails);
    }

    /**
     * Lookup listener bound to one player and the item it was created for.
     */
    static final class LookupListener implements PlaylistCallbacks.Listener
    {
        final Audioplayer_1588691192_2daff21112 player;
        final AudioItem item;

        LookupListener(Audioplayer_1588691192_2daff21112 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result)
        {
            // The listener keeps no state of its own; each result goes to the player and item it
            // was built with.
            applyLoadResult(player, item, result);
        }

        @Override
        public final void onStatus(String path, int status)
        {
            // Only NO_FILE and UNREADABLE are kept in lookupPath; any other code is ignored.
            if(status == LoadResult.NO_FILE || status == LoadResult.UNREADABLE)
            {
                player.lookupPath = path;
            }
        }
    }

    /**
     * Track info callback. Null info sets artist, album and genre to empty strings so the previous
     * track's values don't remain.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback
    {
        final Audioplayer_1588691192_2daff21112 player;
        final AudioItem item;

        TrackInfoDialogCallback(Audioplayer_1588691192_2daff21112 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            player.removeDialog(3);
            // Clearing the view and showDetails first means every result starts from blank text
            // and hidden detail rows.
            resetTrackView(player);
            player.trackTitle = item.title;
            if(trackInfo != null)
            {
                player.artist = trackInfo.artist;
                player.album = trackInfo.album;
                player.genre = trackInfo.genre;
            } else
            {
                player.artist = "";
                player.album = "";
                player.genre = "";
            }
            // Comment is always blank; the track info supplies only artist, album and genre here.
            player.comment = "";
            // trackPath is set before updateTrackView, so the duration lookup finds this track.
            player.trackPath = item.path;
            updateTrackView(player);
            // Set only after every field is filled, just before prepareTrackDialog and
            // showDialog(2).
            player.showDetails = true;
            prepareTrackDialog(player);
            player.showDialog(2);
        }
    }

    /**
     * Fallback with no track info. It does the same steps as the track info callback with empty
     * artist, album and genre, but prepareTrackDialog runs before the fields are set.
     */
    static final class RefreshTask implements Runnable
    {
        final Audioplayer_1588691192_2daff21112 player;
        final AudioItem item;

        RefreshTask(Audioplayer_1588691192_2daff21112 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run()
        {
            player.removeDialog(3);
            resetTrackView(player);
            // showDetails was just reset to false, so this hides the detail rows. Setting
            // showDetails below doesn't bring them back, because prepareTrackDialog isn't called
            // again before showDialog(2).
            prepareTrackDialog(player);
            player.trackTitle = item.title;
            player.artist = "";
            player.album = "";
            player.genre = "";
            player.comment = "";
            player.trackPath = item.path;
            updateTrackView(player);
            player.showDetails = true;
            player.showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
     */
    static final class ErrorToast implements Runnable
    {
        final Audioplayer_1588691192_2daff21112 player;

        ErrorToast(Audioplayer_1588691192_2daff21112 player)
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            // Dialog 2 isn't shown, and the player's fields and lookupPath are left as they were.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
