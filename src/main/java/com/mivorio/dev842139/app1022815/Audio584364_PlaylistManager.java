/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus in private shared preferences, and each outcome is announced
 * through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistStore with an optional age limit, EXPAND rebuilds the static current playlist
 * from four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist to a file. Because the current playlist is static, EXPAND and SAVE rely on an earlier
 * successful load or on setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, which flags and cancels the active loader or expander; the worker checks for this after
 * each step.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584364_PlaylistManager extends IntentService
{
	/**
	 * Status is persisted under this preferences name so that the static readStatus helpers can
	 * read it from any component, even while the service is not running.
	 */
	private static final String defautlPreferencesName = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager";
	/**
	 * The last status set; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand on the main thread cancels this object while the worker thread
   * may be using it.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set to true only by CANCEL. While this instance lives, later LOAD and EXPAND intents see it
   * and report cancellation.
   */
  private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILE_NAME = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.STATUS";
  // Resource IDs for arrays
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String keyStatus = "STATUS";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the age limit used when a LOAD intent carries no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long oneDayInMilliseconds = 1000 * 60 * 60 * 24;

  public Audio584364_PlaylistManager()
  {
	  super("Audio584364_PlaylistManager");
  }

	/**
	 * Builds an explicit LOAD intent for this service. The zero age limit lets a file of any age
	 * load.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio584364_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	/**
	 * Returns the loaded playlist or null, setting the matching status on each path. If the store
	 * ends cancelled without an error, neither branch runs, so it returns null and the status
	 * stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader == null)
		{
			return null;
		}
		try
		{
			// The time is taken before loading, so the time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			loader.load(this,playlistFileName);

			if(!loader.isCancelled() && !loader.hasError())
			{
				// Check if file is stale
				long age =  now - loader.timestamp;
				// With a limit of 86,400,000 and a file stamped 90,000,000 ms ago, age exceeds the
				// limit and the result is STALE. A timestamp in the future gives a negative age
				// and is also treated as stale.
				if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Reached only after the age check passes. AudioService is told about the playlist
				// before onHandleIntent sends the loaded broadcast.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			  AudioService.onPlaylistLoaded(playlist);
			}
			else if (loader.hasError())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e)
		{
      setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. A stored string that names no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =  contextWrapper.getSharedPreferences(defautlPreferencesName, MODE_PRIVATE);
		if (preferences != null && preferences.contains(keyStatus))
		{
			status = PlaylistStatus.valueOf(preferences.getString(keyStatus,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the common leading part of the ACTION_ and BROADCAST_ names. The EXTRA_ keys use a
	 * different prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev842139.app1022815.Audio584364.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a missing playlist or a null or empty file name with ERROR_SAVING. Otherwise it
	 * moves from SAVING to SAVED or ERROR_SAVING, broadcasting the file name either way.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if (playlist == null || playlistFileName == null || playlistFileName.equals(""))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The same loader field serves loads and saves, which is why onDestroy skips cancelling it
		// while the status is SAVING.
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this,playlistFileName);
			setStatus(PlaylistStatus.SAVED);
		  broadcastPlaylistSaved(playlistFileName);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName,null);
		}
	}

	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra(EXTRA_FILE_NAME, playlistFileName);
		broadcaster.sendBroadcast(messageIntent);
	}

	/**
	 * Writes the status both to the field and to preferences. commit() writes synchronously, so
	 * readStatus in other components sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(keyStatus, status);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences =  getSharedPreferences(defautlPreferencesName, MODE_PRIVATE);
		if (preferences != null)
		{

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

  /**
   * Reads the status field, so every caller calls setStatus before this to make EXTRA_STATUS
   * describe the failure.
   */
  private void broadcastError(String filename, String playlistId)
  {
	  // Broadcast Intent to publish error
	  Intent messageIntent = new Intent();
	  messageIntent.setAction(BROADCAST_ERROR);
	  messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  messageIntent.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null)
	  {
	  	messageIntent.putExtra(EXTRA_FILE_NAME, filename);
	  }
	  if (playlistId != null)
	  {
	  	messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }

	  broadcaster.sendBroadcast(messageIntent);
  }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any ContextWrapper without a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
  {
  	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

  @Override
  public void onCreate()
  {
  	super.onCreate();
  	// Every broadcast uses this manager, and onCreate runs before any intent is handled.
  	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

	@Override
	public void onDestroy()
	{
		// An in-progress save is left alone; only a pending or running load is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()))
	  {
		  expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file;

		if (intent == null)
		{
			return;
		}
		Intent messageIntent;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the extras are validated, so observers see a load in
			// progress straight away.
			setStatus(PlaylistStatus.LOADING);
			file = intent.getStringExtra(EXTRA_FILE_NAME);
			// A missing extra means the one-day limit applies, while createLoadIntent passes 0 to
			// disable the check.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,oneDayInMilliseconds);

			if (file == null || file.equals(""))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(file,null);
				return;
			}

			Playlist playlist = loadPlaylist(file, maxAgeMilliseconds);
			// Catches a CANCEL that arrived during the load. An expander left cancelled by an
			// earlier EXPAND also makes this load report cancellation.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(file,null);
				return;
			}
			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
			// or LOADING when the store was cancelled.
			if (playlist == null)
			{
				// Broadcast Intent to publish loading errors
				messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILE_NAME, file);

				broadcaster.sendBroadcast(messageIntent);
				return;
			}

			if (playlist == null)
			{
				return;
			}

			// Broadcast Intent to publish loaded playlist
			messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist get the new list.
			currentPlaylist = playlist;
			messageIntent.putExtra(EXTRA_FILE_NAME, file);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(messageIntent);
		} else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist from an earlier load or from setCurrentPlaylist.
			Playlist baseList = currentPlaylist;
			if (baseList == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
				return;
			}
			String playlistId = baseList.id;

			// All four IDs go to getStringArray unchecked, so the sender must supply each one.
			int playlistFilesArrayId = 0;
			playlistFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int playlistTitlesArrayId = 0;
			playlistTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int playlistDescriptionsArrayId = 0;
			playlistDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int playlistTrackTypesArrayId = 0;
			playlistTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			file = intent.getStringExtra(EXTRA_FILE_NAME);
			boolean saveAfterExpanding = false;
			// The save flag is read for a null file name too, because "".equals(null) is false;
			// savePlaylist then rejects that name with ERROR_SAVING.
			if ( ! "".equals(file))
			{
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, baseList.id);
			} else if (baseList != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander keeps the base playlist's id and copies its title, description,
					// album and artist, so broadcasts and saves refer to the same id.
					expander = new Playlist.PlaylistExpander(baseList.id,baseList.title);
					String[] files = res.getStringArray(playlistFilesArrayId);
					String[] titles = res.getStringArray(playlistTitlesArrayId);
					String[] descriptions = res.getStringArray(playlistDescriptionsArrayId);
					String[] trackTypes = res.getStringArray(playlistTrackTypesArrayId);
					expander.title = baseList.title;
					expander.description = baseList.description;
					expander.album = baseList.album;
					expander.artist = baseList.artist;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// Check if expander was cancelled, if so publish error
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
				return;
			}

			// Otherwise check if playlist was expanded successfully
			if(playlist != null)
			{
				// AudioService gets the expanded list before the broadcast and before
				// currentPlaylist is replaced.
				setStatus(PlaylistStatus.EXPANDED);
			  AudioService.onPlaylistExpanded(playlist);

			}
			else
			{
				// The playlist was not expanded
				// Publish error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
				return;
			}

			if (playlist != null)
			{
				// Broadcast Intent to publish expanded playlist
				messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(messageIntent);
			}
			// Saving follows the expanded broadcast, so the status moves from EXPANDED to SAVING
			// and then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
			{
				savePlaylist(playlist, file);
			}
		} else if (ACTION_SAVE.equals(action))
		{
			// Saves the current static playlist. If none exists, savePlaylist sets ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			file = intent.getStringExtra(EXTRA_FILE_NAME);
			savePlaylist(playlist, file);

		} else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. super still queues the intent, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}


		return super.onStartCommand(intent, flags, startId);
	}
}
