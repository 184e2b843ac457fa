/*
 * Handles playlist load, expand and save requests sent as intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. A load reads a
 * stored playlist file and checks its age; on success it passes the playlist to AudioService and
 * keeps it in a static current playlist. An expand starts from that current playlist, adds tracks
 * from four string-array resources, and can then save the result. A save writes the current
 * playlist to a file. A cancel is acted on in onStartCommand on the main thread, which flags this
 * instance and any store or expander in progress while the worker may still be busy.
 */
package com.mivorio.dev842139.app1022815;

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
 * IntentService, so intents run one at a time on a worker thread. Each status change is also saved
 * to preferences, so other components can read it through readStatus without binding.
 */
public class Audio584362_PlaylistManager extends IntentService {

	/**
	 * PACKAGE_NAME is a compile-time constant, so its value is inlined here and the ACTION_ fields
	 * can call this even though they are declared before it.
	 */
	public static String getPrefix() {
		return PACKAGE_NAME + ".Audio584362.PlaylistManager.";
	}

	private static final String PACKAGE_NAME = "com.mivorio.dev842139.app1022815";
	// Name of the preferences file holding the persisted status
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio584362.PlaylistManager";
	// Actions
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	// Extras used for ACTION_LOAD
	private static final String LOAD_EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Extras used for ACTION_EXPAND
	private static final String EXPAND_EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra keys have no ".Audio584362" segment, unlike the actions and broadcasts, so receivers
	 * must use these exact constants.
	 */
	private static final String EXPAND_EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extra used to specify filename
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	// Extra used to specify status
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	// Extra used to specify playlistId
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives any single service instance; later expand and save intents read it,
	 * and it changes only on a successful load or expand or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the load and expand paths check it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio584362_PlaylistManager() {
		super("Audio584362_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the store loaded without cancel or error and the file is fresh
	 * enough. For example, with maxAgeMillis 86400000 and a file written 90000000 ms ago, the age
	 * exceeds the limit, so STALE is set and null is returned. A timestamp later than now also
	 * counts as STALE, and a maxAgeMillis of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		// Kept in a field so that onStartCommand and onDestroy can mark this load cancelled.
		playlistStore = new Playlist.PlaylistStore();
		try {
			// Read before loading, so the time spent loading doesn't count toward the file's age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// On cancel the status is left unchanged (still LOADING) and null is returned; a
			// store error gives ERROR_LOADING.
			if (!(playlistStore.isCancelled() || playlistStore.hasError())) {
				// Get playlist age in milliseconds.
				long timestamp = playlistStore.timestamp;
				long ageInMillis = now - timestamp;
				if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newPlaylist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent sends its
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} else if (playlistStore.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws, it
	 * ends with ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		if (thePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(thePlaylist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus in another component sees the new value at
		// once.
		persistStatus("STATUS", status);
	}

	/**
	 * Stores the enum name so that readStatus can turn it back with valueOf.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so a receiver can tell which operation failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A pending or running store is marked cancelled unless the status is SAVING, so a save that
	 * is under way is left alone.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null 
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent passes 0, which
				// turns off the age check.
				long maxAgeMillis = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// Couldn't load playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Try to load playlist.
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can show up as the instance flag, as the store's own state, or as
					// an expander left cancelled by an earlier expand on this instance.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) 
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast PLAYLIST_LOADED
							final Intent bcIntent = new Intent();
							bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcIntent);
						} else {
							// Broadcast PLAYLIST_NOT_LOADED
							final Intent bcIntent = new Intent();
							bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
							// receivers why nothing was loaded.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources res = null;
				Playlist playlist = null;
				// A snapshot of the static field, so the rest of the expand works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// Each of the four ids must name a string-array resource; getStringArray
					// throws Resources.NotFoundException for an id that doesn't exist, and the
					// default 0 is never a valid id.
					int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off here; a null name passes this check and
					// is then rejected by savePlaylist with ERROR_SAVING.
					boolean thereIsAFilename = !"".equals(filename);
					boolean saveAfterExpanding = thereIsAFilename && intent.getBooleanExtra(
							EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						if (oldPlaylist != null && (res = getResources()) != null) {
							// Held in a field so that a CANCEL handled in onStartCommand can reach
							// it. It takes its id, title and metadata from the old playlist and
							// the new tracks from the resources.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.album = oldPlaylist.album;
							expander.artist = oldPlaylist.artist;
							expander.artwork = oldPlaylist.artwork;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked after build, so a cancel that arrives during addTracks or build wins
					// over a finished playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast PLAYLIST_EXPANDED
						final Intent bcIntent = new Intent();
						bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcIntent);
						// When saving follows, the persisted status ends as SAVED or ERROR_SAVING
						// instead of EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds: the last loaded or expanded
				// playlist, or one set through setCurrentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued. A cancel
	 * therefore takes effect while the worker is still busy, and the CANCEL intent itself is still
	 * queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set cancelled to true.
				cancelled = true;
				// Cancel any running file operation.
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				// Check if expanding.
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until a status has been written. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	/**
	 * Like the next two helpers, this reads the persisted value, so callers don't need the service
	 * instance or a binding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the age check, so a stored playlist loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio584362_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
