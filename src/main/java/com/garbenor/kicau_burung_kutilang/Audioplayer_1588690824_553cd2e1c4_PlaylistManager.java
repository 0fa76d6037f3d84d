/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll it through readStatus and the is…
 * helpers. Outcomes are reported as local broadcasts carrying the filename, the playlist id or the
 * status name. The latest loaded or expanded playlist sits in a static field: EXPAND works on
 * whatever LOAD or setLoadedPlaylist put there, and SAVE writes it out. CANCEL is caught in
 * onStartCommand and sets flags that the worker checks after its long steps.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588690824_553cd2e1c4_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.action.CANCEL";

	/**
	 * Sent through broadcastManager with CATEGORY_DEFAULT added, so a receiver's IntentFilter must
	 * list that category as well as the action to match.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.broadcast.ERROR";

	/**
	 * The four *_RES_ID extras carry string-array resource ids that EXPAND reads; filename, status
	 * and playlist id travel in both requests and broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbenor.kicau_burung_kutilang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is persisted under PREF_STATUS in this private preferences file, so readStatus
	 * can report it from any ContextWrapper, even after this service instance is gone.
	 */
	private static final String SHARED_PREFS_NAME = "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses the same fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance; within this class it is replaced only
	 * after a successful load or expand, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	// ================================
	// = Constructors =
	// ================================

	public Audioplayer_1588690824_553cd2e1c4_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audioplayer_1588690824_553cd2e1c4_PlaylistManager");
	}

	/**
	 * LOAD intents built here accept the stored file whatever its timestamp; a LOAD intent built
	 * without the max-age extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1588690824_553cd2e1c4_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 disables the staleness check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Matches the start of the action and broadcast names; the extra keys use a shorter prefix, so
	 * they cannot be built from this.
	 */
	public static String getPrefix() {
		return "com.garbenor.kicau_burung_kutilang.Audioplayer_1588690824_553cd2e1c4.PlaylistManager.";
	}

	/**
	 * Lets another component supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// ================================
	// = Internal methods =
	// ================================

	private Playlist loadPlaylist(String playlistFilename, long maxStaleness) {
		// This local shadows the static loadedPlaylist; the static field is only set by
		// onHandleIntent after the result is checked.
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before loading so staleness is measured from when this load began, not
				// from when it finished.
				long startTime = System.currentTimeMillis();

				// Load playlist data.
				loader.load(this, playlistFilename);

				// If the loader reports it failed or was cancelled, return null.
				if (loader.isFailed() || loader.isCancelled()) {
					// No status is set on this path: a cancelled loader is turned into
					// CANCELLED_LOADING by onHandleIntent, while a failed one leaves the status as
					// it was.
					return loadedPlaylist;
				}

				// Is loaded data still valid? Check if it is stale.
				long lastModified = loader.timestamp;
				// Example with a one-day limit (86,400,000 ms): a file stamped 90,000,000 ms
				// before startTime gives staleness 90,000,000 and is STALE; a timestamp later than
				// startTime gives a negative staleness and is STALE too.
				long staleness = startTime - lastModified;
				// A limit of 0 or less skips the check, so any timestamp is accepted.
				if (maxStaleness > 0) {
					if (staleness < 0 || staleness > maxStaleness) {
						// Tell the world the playlist data is stale.
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
				}

				// Create playlist object.
				loadedPlaylist = loader.createPlaylist(this);

				// Tell the world the playlist data is fresh.
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent updates the static field and sends
				// the LOADED broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				// Caught ahead of its superclass IOException so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		// Holds the created playlist, or null from each failure path above.
		return loadedPlaylist;
	}

	/**
	 * Writes playlistToSave through a new PlaylistLoader wrapping it and reports the result twice:
	 * status SAVED or ERROR_SAVING, plus a SAVED or ERROR broadcast. It replaces the shared loader
	 * field, so a CANCEL or onDestroy during the save acts on this loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {

		// A null playlist (nothing loaded yet) or a null or empty filename fails at once; the
		// error broadcast then carries the filename only if it is non-null.
		if (playlistToSave == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
			return;
		}

		// Tell the world the playlist data is being saved
		setStatus(PlaylistStatus.SAVING);

		// Save playlist file
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		try {
			// Save playlist data.
			loader.save(this, playlistFilename);
			// Status is written before the broadcast, so a receiver calling readStatus already
			// sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(playlistFilename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(playlistFilename, null);

	}

	/**
	 * Keeps the in-memory status, used in broadcasts, and the persisted copy, read by readStatus,
	 * in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.writeStatusPreference(PREF_STATUS, newStatus);
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; values written by writeStatusPreference come from name().
			result = PlaylistStatus.valueOf(pref.getString(
					PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read preferences, not the field, so they report the last status written even
	 * by a service instance that has since been destroyed.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void writeStatusPreference(String key, PlaylistStatus status) {

		SharedPreferences pref = this.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread before returning; its boolean
				// result is ignored.
				editor.commit();
			}
		}

	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is set in onCreate, which runs before any intent reaches
		// onHandleIntent.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, so callers must call setStatus first for the broadcast to
	 * describe this failure.
	 */
	private void sendErrorBroadcast(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// ================================
	// = Life cycle callbacks =
	// ================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a loading or saving loader as CANCELLED and cancels a running or pending expander, so
	 * isCancelled checks in onHandleIntent report it.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if ((status != PlaylistStatus.SAVING)) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// Cached playlists default to a maximum age of one day
				long maxStaleness = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created, with
				// ERROR_LOADING and an error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxStaleness);
					// Cancellation is checked before the result, so a CANCEL that arrives mid-load
					// is reported as CANCELLED_LOADING even if a playlist was built; an expander
					// cancelled earlier on this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					} else if (newPlaylist == null) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					} else {
						// We have a new playlist, so broadcast its playlistId.
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is swapped only on success, so a failed load keeps the
						// previous playlist for EXPAND and SAVE.
						loadedPlaylist = newPlaylist;
						intent.putExtra(EXTRA_FILENAME, filename);
						intent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(intent);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist resultPlaylist = null;
				// EXPAND works on the current static playlist, so a LOAD or setLoadedPlaylist must
				// come first; without one it fails with ERROR_EXPANDING and a broadcast with
				// neither filename nor id.
				final Playlist originalPlayList = loadedPlaylist;
				if (originalPlayList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = originalPlayList.id;
				// Each resource id defaults to 0 when its extra is absent, and getStringArray
				// throws Resources.NotFoundException for an id it cannot find, so all four extras
				// must be supplied.
				int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = i.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than ""; a null filename still passes
				// this test and then fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = ( (!"".equals(filename)) && (i.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false)) );
				// The cancelled flag is never reset on this instance, so once CANCEL has arrived
				// every later LOAD or EXPAND handled here is reported as cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (originalPlayList != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								originalPlayList.id,
								originalPlayList.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander builder = expander;
							builder.coverImage = originalPlayList.coverImage;
							builder.author = originalPlayList.author;
							builder.description = originalPlayList.description;
							builder.copyright = originalPlayList.copyright;
							resultPlaylist = builder
									.addTracks(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}
				// A cancelled expander wins over any result that was
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else if (resultPlaylist != null) {
					// The expanded playlist was built without error

					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. loadedPlaylist is swapped for
					// it just afterwards.
					AudioService.onPlaylistExpanded(resultPlaylist);

					// Notify listeners of the expanded playlist.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = resultPlaylist;
					intent.putExtra(EXTRA_PLAYLIST_ID,
							resultPlaylist.id);
					broadcastManager.sendBroadcast(intent);

					// The save runs on the same worker thread after the EXPANDED broadcast and
					// replaces the status with SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(resultPlaylist, filename);
					}

				} else {
					// Failed to expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds when this intent is handled, so a LOAD or
				// EXPAND queued before it decides which playlist is written.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						i.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before super queues it, so a CANCEL
		// takes effect while an earlier intent is still being handled on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag to true, so we'll know where to unwind
				cancelled = true;
				// Mark the loader as cancelled
				if (loader != null) {
					// loadPlaylist and onHandleIntent see this state through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel the expander
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
