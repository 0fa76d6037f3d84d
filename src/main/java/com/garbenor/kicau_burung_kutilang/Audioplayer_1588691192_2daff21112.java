package com.garbenor.kicau_burung_kutilang;

import android.os.Bundle;

/**
 * Audio player screen. It has no anonymous classes: the names Audioplayer_1588691192_2daff21112$16
 * to $19 belong to its track lookup classes.
 */
public class Audioplayer_1588691192_2daff21112 extends AudioplayerActivity {
    // The path of the last track whose lookup failed.
    String lookupMessage;
    // The fields that dialog 2 shows.
    String trackTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String extra = "";
    String trackPath = "";
    // Whether dialog 2 shows artist, album, genre and comment.
    boolean infoReady;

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
        PlaylistCallbacks.lookup(item, new Audioplayer_1588691192_2daff21112$16(this, item));
    }

    /**
     * Applies a lookup result: the details of a track with tags, the title and duration of one
     * without, or the error toast when the track could not be read.
     */
    static void access$3300(Audioplayer_1588691192_2daff21112 player, AudioItem item,
                            LoadResult result) {
        if (result.status == LoadResult.UNREADABLE || result.status == LoadResult.NO_FILE)
            new Audioplayer_1588691192_2daff21112$19(player).run();
        else if (result.trackInfo != null)
            new Audioplayer_1588691192_2daff21112$17(player, item).onTrackInfo(result.trackInfo);
        else
            new Audioplayer_1588691192_2daff21112$18(player, item).run();
    }

    /**
     * Writes the fields into the track view, with the duration of the track at trackPath.
     */
    static void access$5100(Audioplayer_1588691192_2daff21112 player) {
        long duration = 0;
        for (AudioItem item : player.tracks) {
            if (item.path.equals(player.trackPath))
                duration = item.duration;
        }
        player.writeView(player.trackTitle, player.artist, player.album, player.genre, player.extra,
                duration);
    }

    /**
     * Resets the track view.
     */
    static void access$5300(Audioplayer_1588691192_2daff21112 player) {
        player.infoReady = false;
        player.resetView();
    }

    /**
     * Prepares dialog 2.
     */
    static void access$5500(Audioplayer_1588691192_2daff21112 player) {
        player.showDetailRows(player.infoReady);
    }
}
