/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * result through local broadcasts and recording a status in shared preferences. Intents with the
 * LOAD, EXPAND or SAVE action are handled one at a time in onHandleIntent, while CANCEL is caught
 * earlier in onStartCommand on the main thread so it can flag the job in progress. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read later, so a
 * load or setCurrentPlaylist must come first. Each step goes through updateStatus, which sets the
 * in-memory field and commits the status name so static helpers such as readStatus can query
 * progress from other components.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app1022815.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app1022815.Playlist.PlaylistStore;
import com.mivorio.dev842139.app1022815.Playlist.PlaylistStore.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584356_PlaylistManager extends IntentService 
{
	/**
	 * Preferences file that holds the status key, written by putStatus and read by readStatus.
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager";
	
	public static String getPrefix()
	{
		return "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.";
	}

	public static final String STATUS_VAR_STATUS = "STATUS";
	public static final String LOAD_ACTION 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_LOADED_BROADCAST 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPAND_ACTION 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_SAVED_BROADCAST 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String CANCEL_ACTION 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.action.CANCEL";
	public static final String ERROR_BROADCAST 
			= "com.mivorio.dev842139.app1022815.Audio584356.PlaylistManager.broadcast.ERROR";

	public static final String MAX_AGE_MILLISECS_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILENAME_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.STATUS";
	public static final String SAVE_AFTER_EXPANDING_PARAM 
			= "com.mivorio.dev842139.app1022815.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always sets it, so
	 * this default applies to intents built some other way.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000; // 24 hours
	/**
	 * Static so the playlist outlives a single service instance and can be read or replaced
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The following fields are volatile because onStartCommand and onDestroy write them on the
	 * main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistFile;
	/**
	 * Once set by a CANCEL intent it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio584356_PlaylistManager() 
	{
		super("Audio584356_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio584356_PlaylistManager.class);
		intent.putExtra(FILENAME_PARAM, filename);
		// A max age of 0 accepts the saved playlist regardless of its age
		intent.putExtra(MAX_AGE_MILLISECS_PARAM, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file is not cut off, while a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = FileState.CANCELLED;
				
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) 
			{
				// Written before the extras are read so isLoadingOrExpanding callers see the load
				// at once.
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename 
					= intent.getStringExtra(FILENAME_PARAM);
				final long maxAgeMillisec 
					= intent.getLongExtra(MAX_AGE_MILLISECS_PARAM, DEFAULT_PLAYLIST_MAX_AGE);
				
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					
					// Cancellation is checked before the result, so a cancel wins even if the load
					// finished.
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_PARAM, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_PARAM, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Reached when nothing was loaded; the status extra (for example NOT_FOUND
						// or STALE) tells receivers why.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_PARAM, status.name());
						broadcastIntent.putExtra(FILENAME_PARAM, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (EXPAND_ACTION.equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field so a concurrent setCurrentPlaylist cannot swap the
				// playlist midway through expansion.
				final Playlist existingPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				final String playlistId;
				
				boolean saveAfter = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;

				if (existingPlaylist != null)
				{
					playlistId = existingPlaylist.id;
					
					filesResId 
						= intent.getIntExtra(FILES_RES_ID_PARAM, 0);
					titlesResId 
						= intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
					descriptionsResId 
						= intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
					trackTypesResId 
						= intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);
					filename 
						= intent.getStringExtra(FILENAME_PARAM);
					// A null filename passes the empty check, so with the flag set saveAfter is
					// true and savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfter 
						= !"".equals(filename) 
								&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
					}
					else if (existingPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander keeps the existing id, title and metadata so the
							// expanded playlist has the same identity.
							playlistExpander 
								= new PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							final String [] files 
								= resources.getStringArray(filesResId);
							final String [] titles 
								= resources.getStringArray(titlesResId);
							final String [] descriptions 
								= resources.getStringArray(descriptionsResId);
							final String [] types 
								= resources.getStringArray(trackTypesResId);
							
							playlistExpander.description = existingPlaylist.description;
							playlistExpander.artwork = existingPlaylist.artwork;
							playlistExpander.artist = existingPlaylist.artist;
							playlistExpander.album = existingPlaylist.album;
							
							// The four resource arrays are passed side by side as track files,
							// titles, descriptions and types.
							newPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, types)
									.build();
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// playlistId is definitely assigned here because the branch without an existing
				// playlist returns.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(PLAYLIST_ID_PARAM, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					// Runs on the same worker thread, so status moves from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (SAVE_ACTION.equals(action)) 
			{
				updateStatus(PlaylistStatus.SAVING);
				
				// If nothing has been loaded or set, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				
				final String filename 
					= intent.getStringExtra(FILENAME_PARAM);
				
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if (intent != null)
	    {
    		final String action = intent.getAction();
	
	        // Runs on the main thread while onHandleIntent may be busy, so cancellation is passed
	        // through the volatile fields; stopSelf leads to onDestroy, and the intent still
	        // queued by super.onStartCommand is ignored by onHandleIntent.
	        if (CANCEL_ACTION.equals(action)) 
	        {
				cancelled = true;
	        	
				if (playlistFile != null)
					playlistFile.state = FileState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
			
				stopSelf();
	        }
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	// A max age of 0 or less accepts the saved playlist regardless of its age
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist playlist = null;
		
		playlistFile = new PlaylistStore();
		
		try 
		{
			// Captured before the load so the time spent reading does not age the file; for
			// example, with a max age of 86400000 and a timestamp 1000 ms before start, the age is
			// 1000 and the playlist is accepted, while a timestamp in the future gives a negative
			// age and is stale unless the max age is 0 or less.
			long startMillisec = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled load without an error leaves status at LOADING, and onHandleIntent then
			// reports CANCELLED_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.hasError())
			{
				long fileAgeMillisec = startMillisec - playlistFile.timestamp;
				if (maxAgeMillisec <= 0 
						|| (fileAgeMillisec >= 0 && fileAgeMillisec <= maxAgeMillisec))
				{
					playlist = playlistFile.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					updateStatus(PlaylistStatus.STALE);
			}
			else if (playlistFile.hasError())
				updateStatus(PlaylistStatus.ERROR_LOADING);
		} 
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs 
				= context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_VAR_STATUS))
			{
				status 
					= PlaylistStatus.valueOf(
							prefs.getString(STATUS_VAR_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus 
				= readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus 
			= readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Success returns early after the SAVED broadcast; every other path, including a null playlist
	 * or filename and an IOException, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistStore(playlist);
			if (playlistFile == null) 
				return;
			
			try 
			{
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds the status extra of this service's broadcasts, while the preference lets
	 * other components read it through readStatus.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_VAR_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_PARAM, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String varName, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(varName, value.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// and readers see it at once.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name tells receivers which operation failed; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_PARAM, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_PARAM, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_PARAM, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
