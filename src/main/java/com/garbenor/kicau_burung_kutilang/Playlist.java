/*
 * Holds a playlist's fields and an unmodifiable view of its tracks, and offers two ways to build
 * one. PlaylistLoader reads a JSON file from the app's private storage into a Playlist, or writes
 * one back stamped with the current time. It keeps a volatile state that another thread can set to
 * CANCELLED. PlaylistExpander collects tracks from parallel string arrays and wraps them in a
 * Playlist on build, with its own cancellable state. load and save use the same JSON keys, so a
 * key renamed in one must be renamed in the other.
 */
package com.garbenor.kicau_burung_kutilang;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A saved playlist is a JSON file in the app's private files that also
 * holds the time it was saved.
 */
class Playlist {
    final String id;
    final String title;
    final String description;
    final String author;
    final String coverImage;
    final String copyright;
    final List<AudioItem> items;

    Playlist(String id, String title, String description, String author, String coverImage,
             String copyright, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.coverImage = coverImage;
        this.copyright = copyright;
        // Wraps the list without copying it, so later changes to the caller's list show through
        // this playlist.
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * Reads a playlist file, or writes one. Setting state to CANCELLED from another thread stops
     * a load at its next step.
     */
    static class PlaylistLoader {
        /**
         * IDLE until the first load or save; LOADING and SAVING last while the call runs; LOADED,
         * SAVED or FAILED end it. No method here sets CANCELLED: callers write it through the
         * state field.
         */
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written by another thread is seen by the checks inside load.
         */
        volatile LoaderState state = LoaderState.IDLE;
        // When the loaded file was saved, in milliseconds since the epoch.
        long timestamp;
        /**
         * Set by the one-argument constructor for save, or replaced by load; null for a fresh
         * no-argument loader.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file can't be read or holds no playlist
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                JSONObject json;
                // openFileInput throws FileNotFoundException for a missing file. Being an
                // IOException, it reaches the second catch, which marks FAILED and rethrows it
                // unchanged.
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads the whole file in 8 KB chunks before parsing; read returns -1 at the
                    // end of the stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // First cancel point, after reading and before parsing. Returning here leaves
                    // the state CANCELLED and leaves timestamp and playlist as they were.
                    if (isCancelled()) {
                        return;
                    }
                    // Decodes the bytes as UTF-8, the encoding save writes.
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                // getLong, getJSONArray and getString throw JSONException for a missing or
                // mistyped key, so timestamp, items, id and each track's path are required.
                // optString and optLong give "" and 0 instead.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // The cancel flag is checked before each track. A cancel mid-loop stops with the
                // tracks read so far, and the playlist below is still built from them.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("path"), track.optString("title"),
                            track.optString("description"), track.optString("type"),
                            track.optLong("duration")));
                }
                playlist = new Playlist(json.getString("id"), json.optString("title"),
                        json.optString("description"), json.optString("author"),
                        json.optString("coverImage"), json.optString("copyright"), items);
                // Only an uncancelled load reports LOADED; a cancelled one keeps CANCELLED, so
                // isCancelled stays true for the caller.
                if (!isCancelled()) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException e) {
                // A parse failure or a missing required key becomes an IOException naming the
                // file, so callers handle a single exception type.
                state = LoaderState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the one-argument constructor or an earlier load. Writes every
         * field under the keys load reads.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Android's JSONObject.put drops the key when the value is null, so a null
                    // title or description is saved as no key and loads back as "".
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("duration", item.duration));
                }
                // The save time in milliseconds since the epoch, which load reads back into
                // timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("coverImage", playlist.coverImage)
                        .put("copyright", playlist.copyright).put("items", tracks);
                // MODE_PRIVATE without MODE_APPEND replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reached only after try-with-resources has closed the stream without error, so
                // SAVED means the whole file was written.
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Builds a playlist from the tracks of four string arrays: files, titles, descriptions and
     * track types. A cancel stops it at the next track.
     */
    static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while tracks are taken, FINISHED after build,
         * CANCELLED once cancel is called. No method moves the state out of CANCELLED.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set directly by callers before build; null unless set.
         */
        String description;
        String author;
        String coverImage;
        String copyright;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Tracks are added only while RUNNING, so after cancel or build the loop adds nothing.
            // Example: three files, with cancel called from another thread after the second add,
            // give two items.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                // Each track starts with duration 0. titles, descriptions and trackTypes are read
                // at the same index, so each must be at least as long as files.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i], 0L));
            }
            return this;
        }

        Playlist build() {
            // A cancelled expander still builds a playlist from the tracks taken so far; only
            // isCancelled tells the caller it was cancelled.
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            // Passes items itself, so tracks added after build appear in the returned playlist.
            return new Playlist(id, title, description, author, coverImage, copyright, items);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }
}
