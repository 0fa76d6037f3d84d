/*
 * One player screen. onCreate lists the tracks of its own four arrays, and lookup hands a tapped
 * track to PlaylistCallbacks with an AudioItemLookupListener. applyLoadResult then picks the error
 * toast, the track info callback or the refresh task for the result. The static helpers read and
 * write the player's fields, and updateTrackView passes them to writeView, including the duration
 * field.
 */
package com.garbenor.kicau_burung_kutilang;

import android.os.Bundle;

/**
 * Audio player screen.
 */
public class Audioplayer_1588691089_42db1a78df extends AudioplayerActivity {
    // The path of the last track whose lookup failed.
    String lookupPath;
    // The fields that dialog 2 shows.
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String comment = "";
    long duration;
    // Whether dialog 2 shows artist, album, genre and comment.
    boolean showDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTracks(R.array.Audioplayer_1588691089_42db1a78df_files,
                R.array.Audioplayer_1588691089_42db1a78df_titles,
                R.array.Audioplayer_1588691089_42db1a78df_descriptions,
                R.array.Audioplayer_1588691089_42db1a78df_track_types);
    }

    @Override
    void lookup(AudioItem item) {
        PlaylistCallbacks.lookup(item, new AudioItemLookupListener(this, item));
    }

    /**
     * Shows the details of a track with tags, the title and duration of one without, or the
     * error toast when the track could not be read.
     */
    static void applyLoadResult(Audioplayer_1588691089_42db1a78df player, AudioItem item,
                                LoadResult result) {
        // Only UNREADABLE and NO_FILE count as failures; any other status falls through to the
        // trackInfo check.
        if (result.status == LoadResult.UNREADABLE || result.status == LoadResult.NO_FILE)
            new TrackInfoErrorToast(player).run();
        else if (result.trackInfo != null)
            new AudioItemTrackInfoCallback(player, item).onTrackInfo(result.trackInfo);
        else
            new AudioItemRefreshTask(player, item).run();
    }

    static void resetTrackView(Audioplayer_1588691089_42db1a78df player) {
        // showDetails is cleared along with the view, so a later prepareTrackDialog hides the
        // detail rows until it is set again.
        player.showDetails = false;
        player.resetView();
    }

    static void prepareTrackDialog(Audioplayer_1588691089_42db1a78df player) {
        player.showDetailRows(player.showDetails);
    }

    static void updateTrackView(Audioplayer_1588691089_42db1a78df player) {
        player.writeView(player.title, player.artist, player.album, player.genre, player.comment,
                player.duration);
    }
}
