/*
 * Receives the tags read from a track's file as one TrackInfo.
 */
package com.garbenor.kicau_burung_kutilang;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
