/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources and saves it, and reports each outcome as a
 * broadcast. onStartCommand sees each intent on the main thread as it arrives; it counts LOAD and
 * EXPAND requests and acts on CANCEL at once. onHandleIntent then handles the intents one by one
 * on the worker thread. The result is kept in the static currentPlaylist, so EXPAND and SAVE need
 * an earlier LOAD, EXPAND or setCurrentPlaylist. Every status change goes through setStatus, which
 * also persists it for the static query helpers.
 */
package com.mivorio.dev459376.app648814;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24480_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance in the process. A successful LOAD or EXPAND sets it, as does
     * setCurrentPlaylist. EXPAND reads it as its source and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the latest load or save. It is volatile because onStartCommand and onDestroy on
     * the main thread mark it CANCELLED while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND, kept here so the main thread can cancel it in the same way.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the last setStatus value. It fills the STATUS extra of broadcasts and
     * drives the checks in onDestroy and EXPAND.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this and nothing resets it, so each LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * LOAD and EXPAND requests of this process whose answer is still to come (isStarted), and
     * those of them queued in this instance, dropped with its queue in onDestroy.
     */
    private static int startedRequests;
    private int queuedRequests;

    public Podcast24480_PlaylistManager() {
        super("Podcast24480_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * On success it returns the playlist with status FRESH. Otherwise it returns null, and the
     * status says why. A loader that was cancelled without an error returns null and leaves the
     * status as it was; the caller detects that cancel itself.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of this load.
                long now = System.currentTimeMillis();

                loader.open(this, playlistFilename);
                if (loader.isCancelled() || loader.hasError()) {
                    playlist = null;
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long age = now - loader.lastModified;
                    // The age check is skipped when maxAgeMillisecs <= 0. With the one-day default
                    // of 86,400,000, a file modified 25 hours ago has an age of 90,000,000 and is
                    // STALE. A modification time in the future gives a negative age and is STALE
                    // as well.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.read(this);
                        // FRESH is set only after read returns. If read throws, the IOException
                        // catch sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus saved in the same private preferences file, so it works from
     * any component and survives a process restart. It returns UNKNOWN when nothing was saved. The
     * stored name must match a PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns. A null playlist, a null or empty name, or an
     * IOException from write all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a CANCEL arriving now
            // marks this write's loader. onDestroy leaves the loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, playlistFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME", playlistFilename);

                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(playlistFilename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell causes apart by the STATUS extra, which is taken from the status field, so
     * callers set the status before calling this.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.SAVED;
    }

    /**
     * True while a LOAD or EXPAND sent from this process is queued or running. Not persisted, so
     * false after a process restart.
     */
    static boolean isStarted(ContextWrapper context) {
        // Uses the same class lock as countRequests, so the count is read consistently with
        // updates from the main and worker threads.
        synchronized (Podcast24480_PlaylistManager.class) {
            return startedRequests > 0;
        }
    }

    /**
     * Applies delta to both counters, but a negative delta is clamped to -queuedRequests. For
     * example, once onDestroy has brought queuedRequests to 0, a late countRequests(-1) from
     * onHandleIntent becomes 0. That way startedRequests is not lowered twice for one request.
     */
    private void countRequests(int delta) {
        synchronized (Podcast24480_PlaylistManager.class) {
            delta = Math.max(delta, -queuedRequests);
            queuedRequests += delta;
            startedRequests += delta;
        }
    }

    /**
     * EXPANDING counts as busy loading here and as busy saving below, since an EXPAND may end with
     * a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the service stops, including after stopSelf from CANCEL. A loading or writing
     * loader is marked cancelled unless the status is SAVING, and a running or stopping builder is
     * cancelled. Requests this instance queued but will not handle are then removed from
     * startedRequests.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isStopping())) {
            builder.cancel();
        }
        countRequests(-queuedRequests);

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A null intent or an
     * unknown action does nothing. Only LOAD and EXPAND change the request count, which matches
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms); a value of 0 or below turns the age check
                // off.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // The result is reported only if no cancel was seen. A cancel can come from
                    // the instance flag, this load's loader, or a cancelled builder left by an
                    // earlier EXPAND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before sendBroadcast, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME", playlistFilename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME", playlistFilename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistFilename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFilename, null);
                }
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.EXPAND".equals(action)) {
                // Rebuilds the current playlist, keeping its id, name, description, image,
                // category and url, with tracks from four string-array resources named in the
                // intent. Each id defaults to 0, which names no resource, so getStringArray throws
                // Resources.NotFoundException unless all four ids are supplied.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once, so the whole expansion uses one source even if currentPlaylist is
                // replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME");
                    boolean expandedPlaylistSave = false;

                    // The save flag is read only when the filename is not empty. A null filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        expandedPlaylistSave = intent.getBooleanExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel seen before building is reported here with the source id, and the
                    // build is skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourcePlaylist.id);
                    }
                    else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Held in the field so that CANCEL or onDestroy can cancel it
                                // while build runs on this thread.
                                builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                                if (builder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    builder.description = sourcePlaylist.description;
                                    builder.imageUrl = sourcePlaylist.imageUrl;
                                    builder.category = sourcePlaylist.category;
                                    builder.url = sourcePlaylist.url;

                                    playlist = builder.withArrays(files, titles, descriptions, trackTypes).build();
                                }
                                else {
                                    playlist = null;
                                }
                            }
                        }
                    }

                    // A cancel seen before the build has been reported above.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                sendBroadcast(broadcastIntent);
                            }

                            if (expandedPlaylistSave) {
                                savePlaylist(playlist, playlistFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                }
                else {
                    // There is no current playlist to expand, so the ERROR broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE is not counted in startedRequests, so isStarted stays false for it. The
                // SAVING status also keeps onDestroy from cancelling the write.
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
            if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.LOAD".equals(action)
                    || "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.EXPAND".equals(action)) {
                countRequests(-1);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent.
     * LOAD and EXPAND are counted here, so isStarted turns true as soon as a request is accepted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.LOAD".equals(action)
                    || "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.EXPAND".equals(action)) {
                countRequests(1);
            }
            if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL acts at once instead of waiting its turn in the queue. It flags the
                // instance and cancels the current loader and builder.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf without an id stops the service whatever starts are pending. Queued
                // requests are dropped, and onDestroy clears their count.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
