/*
 * Holds the latest playlist passed to either callback; the field is volatile, so a playlist set on
 * one thread is seen by others.
 */
package com.garbenor.kicau_burung_kutilang;

/**
 * Told of each playlist that the playlist services load or expand; keeps the last one.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
