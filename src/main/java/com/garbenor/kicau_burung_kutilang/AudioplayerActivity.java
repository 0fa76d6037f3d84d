/*
 * Base of the player screens. A subclass's onCreate calls setTracks with its four resource arrays,
 * which builds tracks through Playlist.PlaylistExpander and lists the titles. A tap shows progress
 * dialog 3 and passes the track to the subclass's lookup. The subclass then fills the shared
 * trackView with resetView, showDetailRows and writeView and shows dialog 2. Both dialogs are
 * managed ones, created once in onCreateDialog.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * An audio player screen: it lists the tracks of its four string arrays. Tapping a track shows
 * dialog 3 while the track is looked up, then dialog 2 with the track's details.
 */
abstract class AudioplayerActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final int[] DETAIL_ROWS = {
            R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_comment };

    List<AudioItem> tracks;
    // The content of dialog 2.
    private View trackView;

    /**
     * Lists the tracks of the four arrays.
     */
    void setTracks(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = getResources();
        String[] titles = resources.getStringArray(titlesResId);
        // The class's simple name and the screen title go to the expander, and tracks is taken
        // from the built playlist's items.
        tracks = new Playlist.PlaylistExpander(getClass().getSimpleName(), getTitle().toString())
                .addTracks(resources.getStringArray(filesResId), titles,
                        resources.getStringArray(descriptionsResId),
                        resources.getStringArray(trackTypesResId)).build().items;
        setContentView(R.layout.audioplayer);
        ListView list = findViewById(R.id.tracks);
        // The list shows the titles array while taps index tracks, so row n relies on tracks
        // holding that title's track at index n.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        // Inflated once and kept: dialog 2 is built around this view, so later writes to it appear
        // in that same dialog when it is shown again.
        trackView = getLayoutInflater().inflate(R.layout.track_info, null);
    }

    /**
     * Starts the lookup of a tapped track.
     */
    abstract void lookup(AudioItem item);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shown before lookup so the progress dialog is already up even if the lookup answers at
        // once.
        showDialog(3);
        lookup(tracks.get(position));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setView(trackView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Clears the fields of dialog 2 and hides its detail rows.
     */
    void resetView() {
        for (int id : new int[] { R.id.track_title, R.id.track_artist, R.id.track_album,
                R.id.track_genre, R.id.track_comment, R.id.track_duration })
            ((TextView) trackView.findViewById(id)).setText("");
        // The duration row isn't among the detail rows, so it stays visible.
        showDetailRows(false);
    }

    /**
     * Shows or hides the artist, album, genre and comment rows of dialog 2.
     */
    void showDetailRows(boolean show) {
        for (int id : DETAIL_ROWS)
            trackView.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void writeView(String title, String artist, String album, String genre, String comment,
                   long duration) {
        ((TextView) trackView.findViewById(R.id.track_title)).setText(title);
        ((TextView) trackView.findViewById(R.id.track_artist)).setText(getString(R.string.track_artist, artist));
        ((TextView) trackView.findViewById(R.id.track_album)).setText(getString(R.string.track_album, album));
        ((TextView) trackView.findViewById(R.id.track_genre)).setText(getString(R.string.track_genre, genre));
        ((TextView) trackView.findViewById(R.id.track_comment)).setText(getString(R.string.track_comment, comment));
        ((TextView) trackView.findViewById(R.id.track_duration)).setText(
                getString(R.string.track_duration, DateUtils.formatElapsedTime(duration / 1000)));
    }
}
