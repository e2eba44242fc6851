/*
 * IntentService that loads a playlist from a file, expands the current playlist from string-array
 * resources, and saves it, handling queued intents one at a time on its worker thread and
 * broadcasting each outcome. The latest loaded or expanded playlist sits in the static
 * currentPlaylist, which other code reads through getCurrentPlaylist or replaces through
 * setCurrentPlaylist. Every status change is committed to private SharedPreferences, so other
 * components can query it through readStatus and the helpers built on it. Cancellation arrives
 * through onStartCommand on the main thread and sets volatile state the worker checks. The static
 * startedRequests counter follows LOAD and EXPAND intents from being queued to being answered.
 */
package com.mivorio.dev459376.app648814;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24479_PlaylistManager extends IntentService
{
	/*
	 *******************************************************************************************************************
	 * Constants
	 *******************************************************************************************************************
	 */

	public final static String ACTION_LOAD = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.LOAD";
	public final static String ACTION_CANCEL = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.SAVE";

	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry EXTRA_STATUS
	 * with the status name at the time of sending.
	 */
	public final static String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_BROADCAST_ERROR = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys; the four resource-id extras name the string arrays EXPAND builds from, and
	 * EXTRA_MAX_AGE_MILLISECS falls back to one day in LOAD.
	 */
	public final static String EXTRA_STATUS = "com.mivorio.dev459376.app648814.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev459376.app648814.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev459376.app648814.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev459376.app648814.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev459376.app648814.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev459376.app648814.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev459376.app648814.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev459376.app648814.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which setStatus stores the status enum's name and readStatus
	 * reads it back.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/*
	 * *****************************************************************************************************************
	 * Variables
	 * *****************************************************************************************************************
	 */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared, so any later LOAD or EXPAND handled by
	 * this same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and builder of the current or last job stay in fields so onStartCommand and
	 * onDestroy, on another thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * LOAD and EXPAND requests of this process whose answer is still to come (isStarted), and
	 * those of them queued in this instance, dropped with its queue in onDestroy.
	 */
	private static int startedRequests;
	private int queuedRequests;

	/**
	 * Shared by all instances; replaced by a successful LOAD or EXPAND and read by EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/*
	 ********************************************************************************************************************
	 * Constructors and initialization
	 ********************************************************************************************************************
	 */

	public Podcast24479_PlaylistManager()
	{
		// Specify name for worker thread
		super("Podcast24479_PlaylistManager");
	}

	/**
	 * Updates the field first, then commits synchronously, so a readStatus elsewhere sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if(playlistManagerPrefs != null)
		{
			final SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if((playlistManagerPrefs != null) && playlistManagerPrefs.contains(PREF_STATUS))
		{
			final String statusName = playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus of any instance,
	 * even one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaved(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.SAVED;
	}

	/**
	 * True while a LOAD or EXPAND sent from this process is queued or running. Not persisted, so
	 * false after a process restart.
	 */
	static boolean isStarted(ContextWrapper context)
	{
		synchronized(Podcast24479_PlaylistManager.class)
		{
			return startedRequests > 0;
		}
	}

	/**
	 * Clamps a decrease to at most queuedRequests, so neither counter drops by more than this
	 * instance added: with queuedRequests 0, a delta of -1 becomes 0. Both counters change under
	 * the class lock that isStarted also takes.
	 */
	private void countRequests(int delta)
	{
		synchronized(Podcast24479_PlaylistManager.class)
		{
			delta = Math.max(delta, -this.queuedRequests);
			this.queuedRequests += delta;
			startedRequests += delta;
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/*
	 * *****************************************************************************************************************
	 * Lifecycle methods
	 * *****************************************************************************************************************
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Unless a save is running, a loader still loading or writing is marked CANCELLED; a
		// running or stopping builder is cancelled in every case.
		if(this.status != PlaylistStatus.SAVING)
		{
			if((this.loader != null) && (this.loader.isLoading() || this.loader.isWriting()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if((this.builder != null) && (this.builder.isRunning() || this.builder.isStopping()))
		{
			this.builder.cancel();
		}
		// Takes this instance's still-queued requests out of startedRequests, so isStarted does
		// not stay true for intents that will never be handled.
		countRequests(-this.queuedRequests);
		super.onDestroy();
	}

	/*
	 *******************************************************************************************************************
	 * Playlist loading and saving
	 ********************************************************************************************************************
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field before opening so a CANCEL arriving meanwhile can set its state.
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
		{
			try
			{
				// Taken before open, so the age is measured from the start of the request.
				final long timeNow = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A loader cancelled without an error sets no status here and returns null;
				// onHandleIntent then reports the cancellation.
				if(!this.loader.isCancelled() && !this.loader.hasError())
				{
					final long timeDiff = timeNow-this.loader.lastModified;
					// Stale when maxAgeMillis is positive and the file is older than it or dated
					// in the future: with a one-day limit, a file modified 25 hours ago gives
					// STALE and a null result. A limit of 0 or less accepts any age.
					if((maxAgeMillis > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMillis)))
					{
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);
					}else
					{
						// So far, so good, set up the playlist
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}else if(this.loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(@SuppressWarnings("unused") final FileNotFoundException e)
			{
				// A missing file gets its own status, so the NOT_LOADED broadcast can tell
				// receivers the file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
	 * null or empty filename or an IOException instead ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so a CANCEL now sets this writer's state, while onDestroy leaves it
			// alone as long as the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null)
			{
				try
				{
					this.loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}catch(final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name, so callers set the specific status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/*
	 *******************************************************************************************************************
	 * Intent processing (playlist loading, expanding and saving
	 * (cancellation is handled in onStartCommand)
	 ********************************************************************************************************************
	 */

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			boolean saveAfterExpanding = false;

			if(ACTION_LOAD.equals(action))
			{
				// Handle the intent for playlist loading
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns the staleness check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation seen after the load returns wins over a loaded playlist, which
					// is then dropped.
					if(this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || (this.builder != null) && this.builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers find the new playlist
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}else
					{
						// Broadcast not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}else
				{
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if(ACTION_EXPAND.equals(action))
			{
				// Expands the currently loaded playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Declared outside the null check so the final error broadcast passes null when
				// there was no current playlist.
				String playlistId = null;
				// This local shadows the static field, so the whole job works on the playlist that
				// was current when it started.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					final int filesArrId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the filename is not the
					// empty string.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist = null;
					if(this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}else if(currentPlaylist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// Stored in the field before building so onStartCommand or onDestroy
							// can cancel it mid-build; the builder copies the current playlist's
							// id, name, description, image URL, category and URL.
							this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if(builder != null)
							{
								this.builder.description = currentPlaylist.description;
								this.builder.imageUrl = currentPlaylist.imageUrl;
								this.builder.category = currentPlaylist.category;
								this.builder.url = currentPlaylist.url;
								// The four arrays come from the resource ids in the intent's
								// extras; each id is 0 when its extra is missing.
								expandedPlaylist = this.builder.withArrays(resources.getStringArray(filesArrId), resources.getStringArray(titlesArrId), resources.getStringArray(descriptionsArrId), resources.getStringArray(trackTypesArrId)).build();
							}
						}
					}
					// A cancel during build is checked after it returns and wins over a built
					// playlist. A cancel seen before the build has been reported above.
					if((this.status != PlaylistStatus.CANCELLED_EXPANDING) && (currentPlaylist != null) && (this.builder != null) && this.builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting its id, so
							// receivers read the expanded one.
							Podcast24479_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs within this same intent after EXPANDED was broadcast,
						// moving the status to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}else if(this.status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever currentPlaylist holds now, normally the result of the
				// latest LOAD or EXPAND.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
			if(ACTION_LOAD.equals(action) || ACTION_EXPAND.equals(action))
			{
				// Pairs with the countRequests(1) in onStartCommand, so isStarted turns false only
				// after the answer broadcast has been sent.
				countRequests(-1);
			}
		}
	}

	/*
	 *******************************************************************************************************************
	 * Cancellation is handled via onStartCommand (since IntentService just queues up intents)
	 ********************************************************************************************************************
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when an intent arrives, before it is queued, so a CANCEL acts at
		// once instead of waiting behind queued work.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action) || ACTION_EXPAND.equals(action))
			{
				// Counted when queued, so isStarted is true from the moment the request is
				// accepted.
				countRequests(1);
			}
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.builder != null)
				{
					this.builder.cancel();
				}

				// Stopping the service leads to onDestroy, which drops this instance's queued
				// requests from the count.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
