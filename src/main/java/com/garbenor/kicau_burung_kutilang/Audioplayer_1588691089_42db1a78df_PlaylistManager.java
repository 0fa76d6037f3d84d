/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome through local broadcasts. It also mirrors a status value into a private
 * SharedPreferences file, which the static helpers read from any context. onHandleIntent
 * dispatches on the intent action: load goes through loadPlaylist and a Playlist.PlaylistLoader,
 * expand rebuilds the static current playlist with a Playlist.PlaylistExpander fed from
 * string-array resources, and save writes the current playlist through a loader. The loader and
 * expander live in volatile fields so that onStartCommand on the main thread and onDestroy can
 * cancel them while the worker thread is still using them.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1588691089_42db1a78df_PlaylistManager extends IntentService
{
    /*
     * Declarations
     */

    // Preferences
    private final static String PREFERENCES_FILE =
            "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager";

    //Playlist loader-related:
    public final static String ACTION_LOAD = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.action.LOAD";
    /**
     * Value is in milliseconds; when the extra is absent the load uses 24 hours, and a value of 0
     * or less turns the age check off entirely.
     */
    final static String EXTRA_MAX_AGE = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public final static String BROADCAST_PLAYLIST_LOADED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static, so it is shared by every instance of this service; within this class it is assigned
     * only just before a loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on every load and every save, so a cancel always targets whichever loader was
     * assigned most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    //Playlist status tracking-related:
    public final static String PREF_STATUS = "STATUS";

    public final static String BROADCAST_ERROR = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.broadcast.ERROR";
    final static String EXTRA_STATUS = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.STATUS";

    /**
     * In-memory copy of the last status; broadcasts put it in EXTRA_STATUS and onDestroy checks
     * it, while the static getters read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //Playlist cancellation-related:
    private volatile boolean cancelled;
    /**
     * Acted on in onStartCommand as soon as the intent arrives, not when it reaches the worker
     * queue.
     */
    public final static String ACTION_CANCEL = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.action.CANCEL";

    //Broadcasts
    private LocalBroadcastManager broadcastManager;

    //Playlist save-related
    final static String EXTRA_FILENAME = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.FILENAME";

    public final static String ACTION_SAVE = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.action.SAVE";

    public final static String BROADCAST_PLAYLIST_SAVED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.broadcast.PLAYLIST_SAVED";

    //Playlist expander-related:
    final static String EXTRA_FILES_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also a non-empty name that savePlaylist accepts.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public final static String ACTION_EXPAND = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.action.EXPAND";

    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String EXTRA_PLAYLIST_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Constructors
     */

    public Audioplayer_1588691089_42db1a78df_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1588691089_42db1a78df_PlaylistManager");
    }

    /**
     * Handles one intent at a time on the worker thread; a null intent or an unrecognised action
     * does nothing, and each branch returns so only one action runs per intent.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        String action;
        String filename;
        Playlist playlist;
        String playlistId;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] track_types;
        Resources r;
        int files_res_id;
        int titles_res_id;
        int descriptions_res_id;
        int track_types_res_id;
        long max_age;
        boolean save_when_done;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                //Default maximum age: 24 hours:
                max_age = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.HOURS.toMillis(24));

                // A null or empty name never reaches the loader; the error broadcast carries
                // whatever was passed, so for null it has no filename extra.
                if((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename,null);
                }
                else
                {
                    // loadPlaylist sets its own outcome status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null whenever it fails.
                    playlist = loadPlaylist(filename, max_age);

                    //Don't broadcast unless there was no cancellation request
                    //during or as soon as the operation completed:
                    if ( (!cancelled)
                            &&
                          ((  (loader == null) ||
                           (!loader.isCancelled()))               &&

                           (  (expander == null) ||
                           (!expander.isCancelled()))             )
                       )
                    {
                        //Broadcast only if the load operation succeeded:
                        if(playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // Receivers learn the reason from EXTRA_STATUS, for example STALE when
                            // the saved file was older than max_age.
                            broadcastPlaylistNotLoaded(playlist, filename);
                        }
                    }
                    else
                    {
                        // Overrides whatever status loadPlaylist set, since a cancel wins over the
                        // load result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }

                return;
            }

            // Expansion works on the static current playlist; the intent supplies only resource
            // IDs and an optional save target.
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = getCurrentPlaylist();

                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Captured up front so every error broadcast below can still name the playlist
                // after the local variable is set to null.
                playlistId = playlist.id;

                // A missing extra leaves 0, which is not a valid resource ID, so all four IDs are
                // needed for getStringArray to succeed.
                files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // With a null filename, "".equals(null) is false, so the result depends on the
                // boolean extra alone; savePlaylist then rejects the null name and reports
                // ERROR_SAVING.
                save_when_done = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this point skips the resource work entirely.
                if(cancelled)
                {
                    //For consistency and clarity:
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if(playlist != null)
                {
                    r = getResources();

                    if(r != null)
                    {
                        // Stored in the field before addTracks() runs, so onStartCommand and
                        // onDestroy can cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if(expander != null)
                        {
                            // All four arrays are handed to addTracks together, so each resource
                            // must exist.
                            files = r.getStringArray(files_res_id);
                            titles = r.getStringArray(titles_res_id);
                            descriptions = r.getStringArray(descriptions_res_id);
                            track_types = r.getStringArray(track_types_res_id);

                            // The expander constructor takes only id and title, so the remaining
                            // metadata is copied across by hand to keep it in the rebuilt
                            // playlist.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.coverImage = playlist.coverImage;
                            expander.copyright = playlist.copyright;

                            //Return the expanded playlist:
                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }

                // A cancel that lands during addTracks() takes priority, and the expanded playlist is
                // discarded.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if(playlist != null)
                {
                    // If a save follows, savePlaylist moves the persisted status on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist before the broadcast below
                    // makes it the current one.
                    AudioService.onPlaylistExpanded(playlist);

                    // This call also makes the expanded playlist the current one, which a
                    // following ACTION_SAVE will then write.
                    broadcastPlaylistExpanded(playlist);

                    if(save_when_done)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }

                return;
            }

            // Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

                return;
            }

            if (ACTION_CANCEL.equals(action))
            {
                //Cancellation is handled in onStartCommand(Intent, int, int),
                //but for consistency and clarity, we get the associated action
                //from the intent here. (We still don't do anything else here.):
                return;
            }
        }
    }

    /**
     * Returns null until a load or an expansion has succeeded in this process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null on cancel, failure, a stale file or a missing file. For
     * example, if loader.timestamp is 30 minutes before the local timestamp, age is 1,800,000 ms,
     * which passes a 24-hour max_age of 86,400,000.
     */
    private Playlist loadPlaylist(String filename, long max_age)
    {
        Playlist playlist = null;
        long timestamp;
        long age;

        // Kept in the field so a cancel on the main thread can mark it CANCELLED while
        // load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                //Get local timestamp
                //from which to calculate a relative age in milliseconds:
                timestamp = System.currentTimeMillis();

                //Load playlist meta-data:
                loader.load(this, filename);

                //Return null if there was an error or load cancellation:
                if (loader.isCancelled() || loader.isFailed())
                {
                    // Status is left unchanged here; the caller detects the cancel through
                    // loader.isCancelled() and sets CANCELLED_LOADING.
                    return null;
                }

                //Cache age in stack variable for convenience:
                age = timestamp - loader.timestamp;

                //No validation needed if max_age is <= 0;
                //otherwise, if the file is too old, return null:
                if ((max_age > 0) && ((age < 0) || (age > max_age)))
                {
                    //Set the status to indicate that the playlist was stale:
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                // AudioService is told about the playlist before the caller broadcasts it and
                // makes it current.
                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            }
            catch (FileNotFoundException fnfe)
            {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be swallowed by it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works without a running service; a stored name that is not
     * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        SharedPreferences sp = c.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if ((sp == null) || !(sp.contains(PREF_STATUS)))
        {
            return PlaylistStatus.UNKNOWN;
        }

        return PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The preferences file name plus a dot; the action and broadcast constants begin with this
     * prefix, but the extra keys do not.
     */
    public static String getPrefix()
    {
        return "com.garbenor.kicau_burung_kutilang.Audioplayer_1588691089_42db1a78df.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist val)
    {
        currentPlaylist = val;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and the preference together; commit() writes synchronously, so the static
     * getters see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast helpers depend on this manager, which is ready because onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * One action covers every failure and cancel; receivers tell them apart by EXTRA_STATUS, and
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(Playlist playlist, String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current playlist is set before sending, because LocalBroadcastManager delivers
     * asynchronously and receivers may call getCurrentPlaylist straight away.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before the send for the same reason as in broadcastPlaylistLoaded.
        setCurrentPlaylist(playlist);

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, which is why a
     * cancel can reach a loader or expander that onHandleIntent is still using.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The load and expand branches check this flag; nothing in this class clears it
                // again.
                cancelled = true;

                if (loader != null)
                {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // Requests that the whole service stop, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues the intent, which is why onHandleIntent still receives
        // ACTION_CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save that is under way is allowed to finish, whereas a load or a save-state loader is
        // cancelled in any other status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && ((loader.isLoading()) || (loader.isSaving())))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A running or pending expansion is cancelled no matter what the status is.
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast carrying the filename if the playlist is
     * null, the name is null or empty, or save() throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist != null) && (filename != null) && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping this playlist, so a later cancel or
            // onDestroy acts on this save loader instead of any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    //Broadcast to tell other components we're done:
                    broadcastPlaylistSaved(filename);

                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Builds an ACTION_LOAD intent that sets max_age to 0, so loadPlaylist accepts a file of any
     * age, whereas the handler would otherwise use 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent load_intent;

        load_intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588691089_42db1a78df_PlaylistManager.class);

        load_intent.putExtra(EXTRA_FILENAME, filename);

        //Overriding default of 24 hours; a maximum age of 0 disables the age check:
        load_intent.putExtra(EXTRA_MAX_AGE, 0L);

        return load_intent;
    }
}
