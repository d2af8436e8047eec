/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread so they can flag
 * work already in progress. Each request moves the status through setStatus, which mirrors it into
 * shared preferences so other components can poll it through getStatus and the small status
 * helpers. A load or an expansion replaces the static current playlist, notifies AudioService and
 * then sends a local broadcast. An expansion uses the current playlist as its template, and a save
 * writes the current or newly expanded playlist to a file.
 */
package com.mivorio.dev710560.app882923;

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
 * Loads, expands and saves playlists in the background, reporting the results
 * through local broadcasts and keeping the current status in shared preferences.
 */
public class Audio456020_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix; the extra keys below use a different one, so
	 * they must be built from EXTRA_PREFIX rather than this method.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.";
	}
	
	// =============== EXTRAS ===============
	private final static String EXTRA_PREFIX = "com.mivorio.dev710560.app882923.PlaylistManager.";
	
	private final static String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read with a one-day default when absent; zero or a negative value turns the age check off.
	 */
	private final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private final static String STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// ================= ACTIONS =================
	private final static String ACTION_PREFIX = getPrefix();
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// ================= BROADCASTS =================
	private final static String BROADCAST_PREFIX = getPrefix();
	
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	
	/**
	 * Mirrored to shared preferences by setStatus; broadcastError and the not-loaded broadcast
	 * read its name, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reused for saving as well as loading, so onDestroy checks status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker; nothing here clears it,
	 * so after one cancel, later loads and later expansions that have a template end as cancelled
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by all instances and outlives the service in the process; the expand
	 * action reads it as its template and the save action writes it.
	 */
	private static Playlist currentPlaylist = null;

	public Audio456020_PlaylistManager() {
        super("Audio456020_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456020_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion that is still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	    	  
	    	  // Handle the load action
	    	  String filename = intent.getStringExtra(FILENAME);
	    	  // 24L * 60L * 60L * 1000L = 86,400,000 ms, one day, used only when the extra is
	    	  // missing.
	    	  long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
	    	  
	    	  if (filename == null || "".equals(filename)) {
	    		  setStatus(PlaylistStatus.ERROR_LOADING);
	    		  broadcastError(filename, /* playlistId */ null);
	    		  return;
	    	  }
	    	  
	    	  // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING as it goes, or leaves LOADING when
	    	  // the loader was cancelled; null means nothing is delivered.
	    	  Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
	    	  
	    	  // If the load or an expansion was cancelled, don't deliver the result
	    	  // and broadcast that the loading has been cancelled.
	    	  if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		  setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		  broadcastError(filename, /* playlistId */ null);
		    	  return;
	    	  }
	    	  
	    	  if (newPlaylist != null) {
		    	  if (newPlaylist != null) {
		    	      Intent loadedIntent = new Intent();
		    	      loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);		    	      
		    	      
		    	      // The current playlist is set and AudioService told before the broadcast, so
		    	      // receivers that call getCurrentPlaylist see the new one. The status stays
		    	      // FRESH from loadPlaylist.
		    	      Audio456020_PlaylistManager.setCurrentPlaylist(newPlaylist);
		    	      AudioService.onPlaylistLoaded(newPlaylist);
		    	      
		    	      loadedIntent.putExtra(FILENAME, filename);
		    	      loadedIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
		    	      
		    	      broadcastManager.sendBroadcast(loadedIntent);
		    	  }
	    	  } else {
	    	      Intent notLoadedIntent = new Intent();
	    	      notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	      // Carries the status loadPlaylist left, letting receivers tell a STALE file from
	    	      // NOT_FOUND or ERROR_LOADING.
	    	      notLoadedIntent.putExtra(STATUS, status.name());
	    	      notLoadedIntent.putExtra(FILENAME, filename);
	    	      broadcastManager.sendBroadcast(notLoadedIntent);
	    	  }
	    	  
	    	  return;
	      } else if (ACTION_EXPAND.equals(action)) {
	    	  setStatus(PlaylistStatus.EXPANDING);
	    	  
	    	  // Handle the expand action
	    	  Playlist newPlaylist = null;
	    	  // The template is whatever the last load or expansion stored; with none, newPlaylist
	    	  // stays null and the request ends as ERROR_EXPANDING with no playlist ID.
	    	  Playlist templatePlaylist = currentPlaylist;
	    	  String playlistId = null;
	    	  Resources res = null;
	    	  String filename = null;
	    	  boolean saveAfterExpanding = false;
	    	  if (templatePlaylist != null) {
		    	  playlistId = templatePlaylist.id;
		    	  res = getResources();
		    	  
		    	  // A missing extra yields 0, which getStringArray rejects with
		    	  // Resources.NotFoundException, so callers must pass all four array IDs.
		    	  int filenamesResId = intent.getIntExtra(FILES_RES_ID, 0);
		    	  int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
		    	  int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
		    	  int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
		    	  filename = intent.getStringExtra(FILENAME);
		    	  // A null filename passes the empty-string test, so with the flag set the save is
		    	  // still tried and savePlaylist reports ERROR_SAVING.
		    	  saveAfterExpanding = 
		    			  (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) 
		    			  ? true : false;
		    	  
		    	  // Only a cancel that reached onStartCommand before this point stops the
		    	  // expansion here; one arriving during expand is caught by the isCancelled check
		    	  // below.
		    	  if (cancelled) {
		    		  newPlaylist = null;
		    		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		  broadcastError(/* filename */ null, templatePlaylist.id);
		    		  return;
		    	  } else if (templatePlaylist != null) {
		    		  if (res != null) {
			    		  // Pass in the template's ID so the expanded playlist keeps it.
			    		  expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
			    		  
			    		  if (expander != null) {
			    			  // Playback settings are copied from the template so the expanded
			    			  // playlist keeps them.
			    			  expander.folder = templatePlaylist.folder;
			    			  expander.repeatMode = templatePlaylist.repeatMode;
			    			  expander.expandPolicy = templatePlaylist.expandPolicy;
			    			  expander.shuffleMode = templatePlaylist.shuffleMode;
			    			  
					    	     String[] filenames = res.getStringArray(filenamesResId);
					    	     String[] titles = res.getStringArray(titlesResId);
					    	     String[] descriptions = res.getStringArray(descriptionsResId);
					    	     String[] trackTypes = res.getStringArray(trackTypesResId);
					    	     
					    	     newPlaylist = expander
					    	      .expand(filenames, titles, descriptions, trackTypes).build();		    			  
			    		  }
		    		  }
		    	  }

		    	  if (expander != null && expander.isCancelled()) {
		    		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		  broadcastError(/* filename */ null, playlistId);
		    		  return;
		    	  }
	    	  }

	    	  if (newPlaylist != null) {
	    		  // EXPANDED is set before AudioService is told and the current playlist replaced;
	    		  // a following save then changes the status to SAVING and then SAVED or
	    		  // ERROR_SAVING.
	    		  setStatus(PlaylistStatus.EXPANDED);
	    		  
		    	  AudioService.onPlaylistExpanded(newPlaylist);
		    	  
		    	  if (newPlaylist != null) {
		    	      Intent expandedIntent = new Intent();
		    	      expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	      
		    	      Audio456020_PlaylistManager.setCurrentPlaylist(newPlaylist);
		    	      
		    	      expandedIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
		    	      broadcastManager.sendBroadcast(expandedIntent);
		    	  }
		    	  
		    	     if (saveAfterExpanding) {
		    	    	 savePlaylist(newPlaylist, filename);
		    	     }
	    	  } else { // Expanded playlist is null
		    	  setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	  broadcastError(/* filename */ null, playlistId);
	    	  }
	    	  return;
	      } else if (ACTION_SAVE.equals(action)) {
	    	  setStatus(PlaylistStatus.SAVING);
	    	  
	    	  // Handle the save action
	    	  savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
	    	  return;
  	      } else if (ACTION_CANCEL.equals(action)) {
	    	  // Handle the cancel action
  	    	  // This is handled by onStartCommand(), so here we just do nothing.
	    	  return;
	      }
	    }
	  }
	  
	  private void savePlaylist(final Playlist playlist, String filename) {
		  // Each rejected case broadcasts an error without a playlist ID; the filename is included
		  // only when it is not null.
		  if (playlist == null || filename == null || "".equals(filename)) {
			  setStatus(PlaylistStatus.ERROR_SAVING);
			  broadcastError(filename, /* playlistId */ null);
			  return;
		  }
		  
		  setStatus(PlaylistStatus.SAVING);
		  // Storing the saver in the loader field lets a cancel mark it cancelled, while onDestroy
		  // leaves it alone because status is SAVING.
		  loader = new Playlist.PlaylistLoader(playlist);
		  
		  if (loader == null) {
			  return;
		  } else {
			  try {
				  loader.save(this, filename);
				  setStatus(PlaylistStatus.SAVED);
				  broadcastSaved(filename);
			} catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_SAVING);
				  broadcastError(filename, /* playlistId */ null);
			}
		  }
	  }

	  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		  Playlist playlist = null;
	    	  // Handle the load action
	    	  loader = new Playlist.PlaylistLoader();
	    	  
	    	  if (loader == null) {
	    		  return playlist;
	    	  }
	    	  
	    	  try {
	    		  // Captured before loading, so the age is measured from when the request started
	    		  // rather than after a slow read.
	    		  long timeNow = System.currentTimeMillis();
	    		  loader.load(this, filename);
	    		  
	    		  // A cancelled load returns null with status still LOADING; onHandleIntent then
	    		  // reports CANCELLED_LOADING.
	    		  if (loader.isCancelled() || loader.hasFailed()) {
	    			  if (loader.hasFailed()) {
	    				  setStatus(PlaylistStatus.ERROR_LOADING);
	    			  }
	    			  return playlist;
	    		  }
	    			  
	    		  long ageMillis = timeNow - loader.timestamp;

	        	  // Example: with the one-day limit and a timestamp two hours old, ageMillis is
	        	  // 7,200,000, within 86,400,000, so the playlist is FRESH. A timestamp later than
	        	  // timeNow gives a negative age and counts as STALE unless the limit is off.
	        	  if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
	        		  playlist = loader.getPlaylist(this);
	        		  setStatus(PlaylistStatus.FRESH);
	        	  } else {
	        		  // A stale playlist is not returned, so the caller sends the not-loaded
	        		  // broadcast carrying STALE.
	        		  setStatus(PlaylistStatus.STALE);
	        	  }
	    	  } catch (FileNotFoundException e) {
	    		  // This catch must stay ahead of the IOException one, since FileNotFoundException
	    		  // is its subclass and Java rejects a subclass catch placed after its superclass.
	    		  setStatus(PlaylistStatus.NOT_FOUND);
	    	  } catch (IOException e) {
	    		  e.printStackTrace();
	    		  setStatus(PlaylistStatus.ERROR_LOADING);
	    	  }
		  
		  return playlist;
	  }
	  
	  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // IntentService calls this on the main thread before queueing each intent, so a cancel
	    // takes effect here even while the worker is busy with an earlier request.
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_CANCEL.equals(action)) {
	    	  // Handle the cancel action
	    	  cancelled = true;
	    	  
	    	  // Stop any current action
	    	  if (loader != null) {
	    		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	  }
	    	  if (expander != null) {
	    		  expander.cancel();
	    	  }
	    	  
	    	  // The cancel intent is still handed to super below, so it is queued and then ignored
	    	  // by onHandleIntent.
	    	  stopSelf();
	      }
	    }
	    return super.onStartCommand(intent, flags, startId);
	  }	
	  
	  private void broadcastError(String filename, String playlistId) {
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_ERROR);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    // Reports whatever status was set last, so callers set the error or cancelled status
		    // first.
		    intent.putExtra(STATUS, status.name());
		    if (filename != null) {
		    	intent.putExtra(FILENAME, filename);
		    }
		    if (playlistId != null) {
		    	intent.putExtra(PLAYLIST_ID, playlistId);
		    }
		    broadcastManager.sendBroadcast(intent);
	  }

	  private void broadcastSaved(String filename) {
		  Intent intent = new Intent();
		  intent.setAction(BROADCAST_PLAYLIST_SAVED);
		  intent.addCategory(Intent.CATEGORY_DEFAULT);
		  
		  intent.putExtra(FILENAME, filename);
		  broadcastManager.sendBroadcast(intent);
	  }
	  
	  private void setStatus(PlaylistStatus status) {
		  this.status = status;
		  
		  // The preference key is the literal "STATUS", not the STATUS extra constant; getStatus
		  // reads the same literal.
		  putStatus("STATUS", status);
	  }
	  
	private static final String pref = "com.mivorio.dev710560.app882923.Audio456020.PlaylistManager";

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(pref, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows it goes out.
				editor.commit();
			}
		}
	}
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned until the service has stored a status at least once.
    	PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// putStatus stores status.name(), so the string maps back through valueOf; a name
    		// matching no constant would throw IllegalArgumentException.
    		returnValue = PlaylistStatus.valueOf(statusString);
    	}
    	return returnValue;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, so any component with a context can query it without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }    
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the template for the next expansion and the playlist that the save action writes.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio456020_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	  
}
