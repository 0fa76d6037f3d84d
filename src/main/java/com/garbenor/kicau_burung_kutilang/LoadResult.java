/*
 * Pairs the tags found by a track lookup with a status code; the player screens treat UNREADABLE
 * and NO_FILE as failures and any other code as success.
 */
package com.garbenor.kicau_burung_kutilang;

/**
 * The result of a track lookup.
 */
final class LoadResult {
    static final int OK = 0;
    // The file could not be read.
    static final int UNREADABLE = -1;
    // There is no file at the track's path.
    static final int NO_FILE = -3;

    // Null when the file has no tags.
    final TrackInfo trackInfo;
    final int status;

    LoadResult(TrackInfo trackInfo, int status) {
        this.trackInfo = trackInfo;
        this.status = status;
    }
}
