/*
 * Loads playlists, expands them from string-array resources and saves them, handling one request
 * at a time on an IntentService worker thread and reporting results through local broadcasts. Each
 * request records its progress as a PlaylistStatus, both in a volatile field and in a private
 * SharedPreferences file, so other components can check it through readStatus and the
 * isLoading/isExpanding/isSaving helpers. A shared static playlist links the steps. A successful
 * load or expand stores its result there, and expand and save read their input from it, so a
 * playlist must be loaded or set through setCurrentPlaylist first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is busy.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1588691192_2daff21112_PlaylistManager extends IntentService {
    // Actions that works on playlists.
    private static final String ACTION_CANCEL =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691192_2daff21112.PlaylistManager.action.CANCEL";
    /**
     * Action strings matched in onHandleIntent; CANCEL is instead acted on in onStartCommand.
     */
    private static final String ACTION_EXPAND =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691192_2daff21112.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691192_2daff21112.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691192_2daff21112.PlaylistManager.action.SAVE";

    // Parameters of playlist services.
    private static final String EXTRA_FILES_RES_ID =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four RES_ID extras name string-array resources that the expand action reads side by
     * side: files, track types, titles and descriptions.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age of a loaded playlist file in milliseconds; 0 or less turns the age check off,
     * and an intent without this extra gets 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the filename extra is not the empty string; when true, a successful expand is
     * saved to that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.STATUS";
    /**
     * Carried by loaded, expanded and error broadcasts so receivers can tell which playlist a
     * result belongs to.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file holding the status.
    private static final String PREFS_NAME =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691192_2daff21112.PlaylistManager";

    // Prefix needed for following string constants.
    private static final String PREFIX =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691192_2daff21112.PlaylistManager" +
            ".";

    // Used for saving status into SharedPreferences
    private static final String STATUS = "STATUS";

    // Broadcasts sent by this IntentService.
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_LOADING = PREFIX +
            "broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without cancellation, for example when the file
     * is stale; its status extra says which case applied.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    // Needed for handling playlists
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the result of one request is seen by later requests, by other instances and by
     * callers of getCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only from onStartCommand on a cancel request; volatile because it is written on the main
     * thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the request in progress are kept in fields so that onStartCommand
     * and onDestroy, running on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Instructs the service to load a new playlist.
     *
     * @param context The context invoking this service.
     * @param filename The name of the playlist file.
     * @return Newly created service intent, to be passed to
     * {@link android.content.Context#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service, and the action selects the
        // load branch of onHandleIntent.
        Intent newIntent = new Intent(ACTION_LOAD, null, context,
                    Audioplayer_1588691192_2daff21112_PlaylistManager.class);

        newIntent.putExtra(EXTRA_FILENAME, filename);

        // Zero disables the age check in loadPlaylist, so a file loaded this way is used however
        // old it is; without this extra onHandleIntent would apply the 24-hour default.
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return newIntent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age check, and then also hands it
     * to AudioService; otherwise it returns null and leaves the reason in status, except after a
     * cancelled or failed load, where status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long expiryTimeMillis) {
        Playlist playlist = null;
        long now;

        // Stored in the field before loading starts so a cancel arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the time the load itself takes is not added to the
                // file's age.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                // Example: with a 24-hour limit of 86,400,000 ms and a file timestamp 90,000,000
                // ms before now, age exceeds the limit and the status becomes STALE; a timestamp
                // after now gives a negative age and is also treated as stale.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check for file's age.
                    long age = now - loader.timestamp;

                    // A file older than the expiry time in ms is not used.
                    if (expiryTimeMillis > 0L && (age < 0L || age > expiryTimeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This clause comes before the IOException one because FileNotFoundException is
                // its subclass, so a missing file gets its own status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the playlist status from the preferences.
     *
     * @return The status or UNKNOWN if the preferences has no status yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS)) {
                // The stored text is parsed with valueOf, so it must be a PlaylistStatus constant
                // name, which is what saveStatus writes.
                retVal = PlaylistStatus.valueOf(
                        sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retVal;
    }

    /**
     * Exposes the prefix that the public broadcast action names are built from.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist that the service works on.
     *
     * @param playlist The playlist to expand or save.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Writes the same static field that load and expand results go to, so it also replaces a
        // playlist loaded earlier.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save requested before any load, or a missing filename ends as
        // ERROR_SAVING with an error broadcast and no write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the given playlist and kept in the field, where onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is written before the broadcast so a receiver calling readStatus sees
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Both copies are updated together: the field serves this instance's broadcasts, and the
        // preference serves readStatus in other components.
        this.status = status;

        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist status into the preferences.
     *
     * @param key The preference key.
     * @param status The status to store.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     *
     * @param filename Will be null if the error is not related to a file.
     * @param playlistId Will be null if the playlist id is not available.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR_LOADING);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Takes the status from the field, so callers set the specific error status first;
        // receivers learn from it whether loading, expanding, saving or a cancel ended the
        // request.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1588691192_2daff21112_PlaylistManager() {
        // The name given to super is used for the IntentService worker thread.
        super("Audioplayer_1588691192_2daff21112_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper Utility to check if a playlist is getting expanded by an instance of this class.
     *
     * @param contextWrapper The context calling this method.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper Utility to check if a playlist is getting loading or expanding.
     *
     * @param contextWrapper Either activity or service calling this method.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // Reads the persisted status, so the answer reflects the last status written by any
        // instance of this service.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper Utility to check if a playlist is getting saved or expanding.
     *
     * @param contextWrapper Either Activity or Service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method relies on this being set, which holds because onCreate runs
        // before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; otherwise the loader is told to stop.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly; a loader that is neither
            // loading nor saving is left as it is.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancelled only if it is pending or running; an expander that has already finished keeps
        // its state.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The maximum age defaults to 24 hours.
                long playIfStaleMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L
                        * 60L * 1000L);

                // An empty or absent filename is rejected before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, playIfStaleMillis);

                    // Cancellation takes precedence over any result: even a loaded playlist is
                    // then dropped, and the error broadcast carries CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; otherwise the request ends at
                // ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Kept aside so the error broadcasts below can still name the playlist when
                // expansion yields nothing.
                String playlistId = sourcePlaylist.id;

                // Each of the four ids must name a string-array resource; the arrays are then
                // passed together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this test, so saving may still be requested; savePlaylist
                // then ends with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel received earlier in this instance's life stops the expansion before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, sourcePlaylist.id);

                    playlist = null;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);

                        if (this.expander != null) {
                            String[] tracks = resources.getStringArray(filesResId);

                            String[] trackTitles = resources.getStringArray(titlesResId);

                            String[] trackDescriptions = resources.getStringArray(
                                    descriptionsResId);

                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander expander = this.expander;

                            expander.description = sourcePlaylist.description;

                            expander.author = sourcePlaylist.author;

                            expander.coverImage = sourcePlaylist.coverImage;

                            expander.copyright = sourcePlaylist.copyright;

                            // build returns the new playlist, which replaces the source as
                            // currentPlaylist on success.
                            playlist = expander.addTracks(tracks, trackTitles, trackDescriptions,
                                    trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked against the field, so a cancel that arrives while addTracks runs turns
                // even a built playlist into CANCELLED_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // On success the order is status, AudioService, shared field, broadcast, then
                    // the optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the expanded playlist to AudioService.
                    AudioService.onPlaylistExpanded(playlist);

                    // Set the current playlist in this class to the newly expanded playlist.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted here as well as inside savePlaylist, so isSavingOrExpanding
                // is true from the start of the request.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds: the last loaded, expanded or set playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * takes effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marks the loader in use, if any, as cancelled; loadPlaylist and
                    // onHandleIntent then see isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then also cancels a running loader or
                // expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
