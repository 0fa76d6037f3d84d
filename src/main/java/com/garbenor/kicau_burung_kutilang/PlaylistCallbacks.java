/*
 * Reads a track's duration and its artist, album and genre tags with MediaMetadataRetriever,
 * either directly through read or through an AsyncTask in lookup. read writes the duration into
 * the AudioItem it is given. It returns a LoadResult holding a status and, when any tag is
 * present, a TrackInfo. lookup runs read off the main thread and hands its result to a Listener
 * back on the main thread.
 */
package com.garbenor.kicau_burung_kutilang;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the tags and duration of a track off the main thread.
 */
final class PlaylistCallbacks {
    interface Listener {
        void onResult(LoadResult result);

        void onStatus(String path, int status);
    }

    private PlaylistCallbacks() {
    }

    /**
     * Reads the item's file in the background, sets its duration, then tells the listener on the
     * main thread: onStatus first, then onResult.
     */
    static void lookup(final AudioItem item, final Listener listener) {
        // AsyncTask requires the task to be created and executed on the main thread for
        // onPostExecute to run there, so lookup must be called from it.
        new AsyncTask<Void, Void, LoadResult>() {
            @Override
            protected LoadResult doInBackground(Void... params) {
                return read(item);
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                listener.onStatus(item.path, result.status);
                listener.onResult(result);
            }
        }.execute();
    }

    static LoadResult read(AudioItem item) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource's IllegalArgumentException is reported as NO_FILE, and any other
            // runtime failure as UNREADABLE. The subclass has to be caught first.
            try {
                retriever.setDataSource(item.path);
            }
            catch (IllegalArgumentException e) {
                return new LoadResult(null, LoadResult.NO_FILE);
            }
            catch (RuntimeException e) {
                return new LoadResult(null, LoadResult.UNREADABLE);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration metadata is milliseconds as a decimal string; when it is absent, the item
            // keeps its previous duration.
            if (duration != null)
                item.duration = Long.parseLong(duration);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // With no tag at all, the result carries no TrackInfo; with any tag, the missing ones
            // become empty strings. Example: a file with only an artist gives TrackInfo(artist,
            // "", "").
            if (artist == null && album == null && genre == null)
                return new LoadResult(null, LoadResult.OK);
            return new LoadResult(new TrackInfo(artist != null ? artist : "",
                    album != null ? album : "", genre != null ? genre : ""), LoadResult.OK);
        }
        finally {
            // release runs on every path, including the early returns above, and a failure to
            // release is only printed.
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
