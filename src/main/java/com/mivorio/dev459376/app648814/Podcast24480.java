/*
 * Shows a podcast episode list in a RecyclerView and ties it to two bound services: AudioService
 * for playback and AudioCacheService for downloaded copies. Podcast24480_PlaylistManager supplies
 * the playlist. onCreate asks it to load or expand the list, or builds a fixed list from resource
 * arrays, and PlaylistManagerReceiver installs each result in the playlist field, reconciles it
 * with the service and refreshes the adapter. onStart binds both services and registers four
 * receivers, and onStop releases them all and cancels CacheSyncTask, so every service call depends
 * on that window. Long-press menus encode the action as the menu group id and the track as the
 * item id, and onContextItemSelected decodes them. Setting a track as a system sound passes
 * through the write-settings screen and the storage permission, with pendingPermissionRequest and
 * pendingItemPosition carrying the request across those asynchronous callbacks.
 */
package com.mivorio.dev459376.app648814;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the episode list's click and menu callbacks as well as the button clicks, so the
 * adapter and the layout both route user input back into this activity.
 */
public class Podcast24480 extends MivorioActivity
                                    implements View.OnClickListener,
                                    EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener {
    /**
     * Static, so its value is shared by every instance. onCreateEpisodeMenu checks it before
     * offering the Download and Download-and-play entries.
     */
    private static boolean allowDownloadActions = true;
    /**
     * Used only by isParentReachable to decide whether up-navigation has a parent to return to.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found. The value is also carried through saved instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded from the resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * While this is false, onCreateOptionsMenu removes the share action from the toolbar.
     * Per-track sharing in the long-press menu is gated separately by shareEnabled.
     */
    private boolean showShareAction = false;
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the adapter are ready. Either
     * refreshAdapter or onServiceConnected consumes it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true while the activity hands over a retained instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The sound-type request code (1 to 3) waiting for a permission or settings result, or -1 for
     * none. It survives the confirm dialog, the runtime-permission prompt and the settings screen
     * round trip.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track index that belongs to pendingPermissionRequest, or -1 for none.
     * onRequestPermissionsResult and onActivityResult read it back, so it must stay unchanged
     * until one of them runs.
     */
    private int pendingItemPosition = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on the preferences screen
     * applies when the user returns.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * These three values are both runtime-permission request codes and sound selectors.
     * checkStorageForDownload passes the type as the request code, and onRequestPermissionsResult
     * maps the code back to a RingtoneManager type.
     */
    private final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * codes so onActivityResult can tell that the result comes from that screen.
     */
    private final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed-dialog API. onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it every time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Name of the file in which the manager stores the expanded playlist. The same name goes with
     * LOAD, EXPAND and SAVE, so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24480_playlist.json";
    /**
     * Name of the cache data file that AudioCacheService is switched to. A LOADED broadcast is
     * acted on only when it names this same file.
     */
    private static final String CACHE_FILENAME = "Podcast24480_cache.dat";
    /**
     * Intent extra carrying the index of the track the audio service should start.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev459376.app648814.extra.TRACK_INDEX";
    /**
     * Scroll offset of the track-info dialog. It is read from the live ScrollView when state is
     * saved and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by applyTrackInfo, saved and restored with instance state,
     * and rendered by onPrepareDialog. onPrepareDialog hides each section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being loaded. It is set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS), and onPrepareDialog starts a loader only while it is
     * non-null. It is saved as a Parcelable so a load that is still running can be restarted after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to recognise a dialog being restored.
     */
    boolean showingTrackInfo;
    /**
     * The running track-info loader. It is kept so that cancelling the progress dialog or
     * destroying the activity can stop it.
     */
    LoaderTask trackInfoTask;
    /**
     * A uri that isNewHtml treats as not new. For a live stream with this uri, the HTML loader is
     * skipped and empty stats are shown straight away. The value is carried through saved state
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    String lastErrorMessage;
    String trackInfoUri;
    /**
     * Runs the sound setting right away when the storage permission is already granted. Otherwise
     * it asks for the permission, with an explanation dialog first when the platform advises one,
     * and the work resumes in onRequestPermissionsResult under request code `type`. The pending
     * fields are recorded first so that callback can recover the track.
     */
    private void checkStorageForDownload(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingItemPosition = trackIndex;

        // Saving the sound file needs the external storage permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation first; the positive button then
                // requests the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so the button id in `which`
                                // selects the action. Every path except the positive one clears
                                // the pending request, so a later result cannot act on a stale
                                // track.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                       // The request code is the pending sound type, so
                                       // onRequestPermissionsResult knows which sound to set.
                                       ActivityCompat.requestPermissions(Podcast24480.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Covers back presses and touches outside the dialog, which reach
                                // neither button.
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
               ActivityCompat.requestPermissions(this,
                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                       type);
            }
        }
        else {
            // Example: type 2 maps to RingtoneManager.TYPE_NOTIFICATION. Any other value matches
            // no case, so nothing is set, but the pending fields are still cleared below.
            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The permission was already granted, so no callback will follow and the pending
            // request is finished here.
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
        }
    }
    /**
     * Builds the text "title (album, artist, date) uri" and wraps it in R.string.listening_to.
     * Example: title "Ep 1", album "Show", no artist and a date give "Ep 1 (Show, <formatted
     * date>) " followed by the uri. With no title the uri is used alone. With a null item or an
     * empty uri the format string gets an empty name.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackName = "";
        if ((item != null) && (item.title != null)
                && (item.title.length() > 0)) {
            trackName = item.title;
            String albumName = item.album;
            String artistName = item.artist;
            String year = item.date;
            // Null and empty values count the same way, so each missing part is left out together
            // with its comma.
            boolean hasAlbum = ((albumName != null)
                    && (albumName.length() > 0));
            boolean hasArtist = ((artistName != null)
                    && (artistName.length() > 0));
            boolean hasYear = ((year != null)
                    && (year.length() > 0));
            // The parentheses are added only when at least one of album, artist or date is
            // present. A title with none of them is followed by the uri alone.
            if (hasAlbum || hasArtist || hasYear) {
                trackName += " (";
                if (hasAlbum) {
                    trackName += albumName;
                    if (hasArtist) {
                        trackName += ", " + artistName;
                    }
                    if (hasYear) {
                        // item.date is a string. It is parsed by DateParser and shown with
                        // DateUtils as a date only, with month and weekday names abbreviated.
                        trackName += ", "
                                + DateUtils
                                .formatDateTime(this,
                                        DateParser.parse(year)
                                        .getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasArtist) {
                    trackName += artistName;
                    if (hasYear) {
                        trackName += ", "
                                + DateUtils
                                .formatDateTime(this,
                                        DateParser.parse(year)
                                        .getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasYear) {
                    trackName += DateUtils
                            .formatDateTime(this,
                                    DateParser.parse(year)
                                    .getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                trackName += ")";
            }
            // In this branch the title is non-empty, so a single space always separates the name
            // part from the uri.
            if (trackName.length() > 0) {
                trackName += " ";
            }
            trackName += item.uri;
        }
        else if ((item != null) && (item.uri != null)
                && (item.uri.length() > 0)) {
            trackName = item.uri;
        }
        return getString(R.string.listening_to, trackName);
    }
    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * an age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PlaylistManagerReceiver expands the list in the second case.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.LOAD",
                null, this, Podcast24480_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }
    /**
     * The loader callbacks call this when a lookup is done. The pending task and item are cleared
     * first, so onSaveInstanceState stops saving them and onPrepareDialog does not start a second
     * load. The dialog work is posted to the handler, so it runs on the thread that created the
     * activity.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is removed, the texts are filled and the
                    // scroll offset is reset before showDialog, because onPrepareDialog reads
                    // these fields while it shows the dialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Clears every track-info text, the scroll offset and the uri of the shown item.
     */
    static void resetTrackInfo(Podcast24480 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
        // With a null uri, initTrackInfoText has no item to look up and leaves every field as it
        // is.
        activity.trackInfoUri = null;
    }
    /**
     * Fills an empty title or description from the playlist item whose uri is trackInfoUri.
     */
    static void initTrackInfoText(Podcast24480 activity) {
        if (activity.playlist != null && activity.trackInfoUri != null) {
            // Only empty or null fields are filled below, so text that was restored or already
            // loaded is kept and the playlist fills in only what is missing.
            AudioItem item = activity.playlist.getItem(activity.playlist.indexOfUri(activity.trackInfoUri));
            if (item != null) {
                if (activity.trackInfoTitle == null || activity.trackInfoTitle.length() == 0) {
                    activity.trackInfoTitle = item.title;
                }
                if (activity.trackInfoDescription == null || activity.trackInfoDescription.length() == 0) {
                    activity.trackInfoDescription = item.description;
                }
            }
        }
    }
    /**
     * The track-info lookup is over: no task and no item waiting for it.
     */
    static void updateTrackInfoState(Podcast24480 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }
    /**
     * Shows DIALOG_TRACK_INFO for item with the result's metadata, the same way as
     * Podcast24480_TrackMetadataListener does; a null result means no metadata.
     */
    static void onAudioItemResult(Podcast24480 activity, AudioItem item, AudioItemResult result) {
        new Podcast24480_TrackMetadataListener(activity, item).onTrackMetadata(result != null ? result.metadata : null);
    }
    /**
     * Applies a repeat mode to the service and the local playlist, and persists it by enum name
     * under REPEAT_MODE. PlaylistManagerReceiver reads that key back with RepeatMode.valueOf, so
     * renaming an enum constant would break the restore of a saved value. A non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preferences file name must match the one PlaylistManagerReceiver reads when it
        // reapplies the repeat mode to a freshly loaded list.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev459376.app648814.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // playlist broadcast reads it.
                editor.commit();
            }
        }
        // Menu selections pass null here and change the mode silently. Only the repeat indicator
        // button passes a message.
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // A single Toast is created lazily and reused, so rapid taps replace the text
                // instead of stacking several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this,
                            "",
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    /**
     * Fills the track-info fields from an item and optional listener stats. Without stats, the
     * title is the item title and the stats block is empty. With stats, the stream's song title is
     * appended after a blank line, and a block is built with the status, listeners, peak, maximum
     * and bitrate. Artist, album and year are always cleared, so onPrepareDialog hides those
     * sections.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats stats) {
        if ((stats == null)
                || (stats == ListenerStats.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            // The platform line separator joins the lines, so two of them leave a blank line
            // between the item title and the song title.
            String ls = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + ls + ls + stats.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus selects the online text. Zero selects the offline text.
            StringBuilder sb = new StringBuilder(
                    stats.streamStatus != 0 ?
                    getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
            sb.append(ls);
            sb.append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners));
            sb.append(ls);
            sb.append(getString(R.string.metadata_peak_listeners,
                    stats.peakListeners));
            sb.append(ls);
            sb.append(getString(R.string.metadata_max_listeners,
                    stats.maxListeners));
            sb.append(ls);
            sb.append(getString(R.string.metadata_bitrate,
                    stats.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Shows a message with OK and Cancel buttons. Both buttons go to the same listener, which
     * tells them apart by the button id. The cancel listener handles dismissals that use neither
     * button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    /**
     * Returns false when the cache service is not bound or the url is empty. Otherwise it reports
     * whether the file exists at the path the cache service gives for the url. CacheSyncTask calls
     * it from its background thread.
     */
    private boolean isCachedFile(String url) {
        boolean isThere = false;
        if (cacheService != null) {
            if ((url != null) && (url.length() > 0)) {
                String localPath = cacheService.getItemPath(url);
                isThere = (new File(localPath)).exists();
            }
        }
        return isThere;
    }
    /**
     * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }
    /**
     * Records the pending sound request and explains that system-settings access is needed. The
     * positive button opens the system write-settings screen for this package. When the user
     * returns, onActivityResult checks access again and continues with checkStorageForDownload
     * using the pending fields.
     */
    private void requestWriteSettingsPermission(int type,
            int trackIndex) {
        pendingPermissionRequest = type;
        pendingItemPosition = trackIndex;

        // Setting system sounds needs the write settings permission, which
        // the user has to allow on the system settings screen.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name in this uri must match the installed
                                // application id, otherwise the settings screen does not target
                                // this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev459376.app648814"));
                                // The result arrives in onActivityResult under
                                // ACTIVITY_REQUEST_WRITE_SETTINGS. The pending fields stay set
                                // until then.
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemPosition = -1;
                    }
                });
    }
    /**
     * Reconciles a newly installed playlist with the service and then hands it over. If the
     * service holds a different object with the same tracks, the local current index is moved to
     * the track the service is playing, and the service state is copied. If the service plays a
     * different list, it is left untouched. With no service playlist, the list is simply handed
     * over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static syncState runs before any comparison, so the comparisons that follow
                // see its result.
                Playlist.syncState();
                // The comparison is against the field, not the parameter. Both receivers assign
                // the field just before calling, so the two are the same list here.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (servicePlaylist.isSameList(playlist)) {
                        int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                        AudioItem serviceTrackItem = null;
                        // The service's index is trusted only while the item at that index is
                        // still the item it plays. Example: the service plays index 3, but an
                        // expansion moved that episode to index 5. getItem(3) then differs, so the
                        // episode is looked up again, first by item and then by uri, giving 5.
                        if ((servicePlaylistTrackIndex == -1)
                                || !AudioItem.isSame(
                                servicePlaylist.getItem(
                                        servicePlaylistTrackIndex),
                                        audioService.getCurrentItem())) {
                            // if playlist load or expansion replaced files in service playlist
                            serviceTrackItem =
                                    audioService.getCurrentItem();
                            servicePlaylistTrackIndex = -1;
                            if (serviceTrackItem != null) {
                                servicePlaylistTrackIndex =
                                        playlist.indexOf(
                                                serviceTrackItem);
                                if (servicePlaylistTrackIndex == -1) {
                                    servicePlaylistTrackIndex =
                                            playlist.indexOfUri(
                                                    serviceTrackItem.uri);
                                }
                            }
                        }
                        // If the lookup found nothing, the index stays -1, fails isValidIndex, and
                        // the current index is left unchanged.
                        if (playlist.isValidIndex(servicePlaylistTrackIndex)) {
                            playlist.setCurrentIndex(servicePlaylistTrackIndex);
                        }
                    }
                    else {
                        // The service is playing some other list, so it is not given this one and
                        // its playback is left alone.
                        return;
                    }
                }
                // Copies the service's playback state so the context menu (which reads
                // playlist.playbackState) reflects what is actually playing.
                playlist.playbackState =
                        audioService.getState();
            }
            // Reached when the service has no playlist, holds this very object, or holds the same
            // list. In each case this list becomes the service's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }
    /**
     * Keeps the text in statusText so onSaveInstanceState can save it. The title view is looked up
     * lazily, because playTrackAt and onStop clear the cached reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }

    }
    /**
     * Starts playback of one track. It marks the track as current, hands the playlist to the
     * service and starts the service's play action with the index. If the cache holds a saved
     * position of zero or more, it is sent as SEEK_TO so playback resumes there, for example 42000
     * for a track left at 42 seconds. It then binds if not yet bound, so later state can be read.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so this relies on recyclerView having been set in
        // onCreate. If no adapter is attached yet, nothing is played.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null)
                && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (cacheService != null) {
                int resumePosition =
                        cacheService
                        .getItemProgress(
                                audioItem.uri);
                if (resumePosition >= 0) {
                    intent.putExtra(
                            "com.mivorio.dev459376.app648814.extra.SEEK_TO",
                            resumePosition);
                }
            }
            startService(intent);
            // Dropping the cached view forces setStatusText to look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                // serviceBinding is set before bindService, so bindAudioService and onStop treat a
                // bind in flight as a bind.
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Sets a track as a ringtone, notification or alarm sound by starting SetRingtoneService. It
     * refuses, each time with a toast, when external storage is not mounted, when there is no
     * playlist or valid item, when the item is a live stream, or when a ringtone is requested on a
     * device without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                        Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE
                        // blocks the ringtone, so a tablet can still set notification and alarm
                        // sounds.
                        boolean hasPhone = !((telephonyManager != null) &&
                                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
                        if (!hasPhone && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev459376.app648814.SetRingtoneService.AUDIO_ITEM", item);

                            // The playlist folder is sent along with the item, presumably so the
                            // service can locate asset-based tracks in the same way as the
                            // track-info loader.
                            intent.putExtra("com.mivorio.dev459376.app648814.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display label for toasts. Any value other than the three
     * types throws IllegalArgumentException, so callers of setAsSound must pass only those.
     */
    private String getSoundTypeLabel(int soundType) {
        String typeLabel = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return typeLabel;
    }
    /**
     * Asks the manager to rebuild the playlist from the four parallel resource arrays and to save
     * the result. A template playlist with this screen's id, trigger, order and episode activity
     * is placed as the manager's current playlist before the EXPAND intent is sent. The reply is
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast24480_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used when onCreate builds the list from resources directly, so both ways
        // produce the same playlist identity.
        builder.playlistId =
                "Podcast24480/podcast_playlist_648814_459376_24480";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        // Repeat is OFF in the template, but PlaylistManagerReceiver reapplies the stored repeat
        // mode when the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName =
                "com.mivorio.dev459376.app648814."
                + "Podcast24480_Episode";
        Podcast24480_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24480_track_files);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24480_track_titles);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24480_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24480_track_types);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED
        // handler, unlike the LOADED one, does not call savePlaylist itself.
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        // Hidden again by hideRefreshProgress when the list arrives, when ERROR_EXPANDING arrives,
        // or in onStop.
        showRefreshProgress();
    }
    /**
     * Puts the current playlist on screen. The first call creates the adapter with this activity
     * as both click and menu listener. Later calls swap the playlist and the item source into the
     * existing adapter. The scroll position saved by saveListState is then restored, and a pending
     * auto-play is resolved.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new EpisodeAdapter(this,
                                this, this, playlist, cacheService,
                                R.layout.podcast_list_row_podcast24480));
            }
            else {
                EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setItemSource(cacheService);
                    }
                }
            }
            // Activity-private preferences hold "listIndex" as written by saveListState. Before
            // the first save the list scrolls to position 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible =
                        prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            // Playback starts only when the service is stopped, or paused on another list.
            // Example: paused on this same list means no auto-play, so the user's paused position
            // is kept. The flag is cleared in every case once checked.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }
    /**
     * Persists the first fully visible row, and with a playlist also the playback state name and
     * current index, to activity-private preferences. onPause calls it, and so does the refresh
     * action before expanding, so refreshAdapter can scroll back to the same row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example on an empty list, the method returns -1,
            // which is stored as 0 to keep scrollToPosition in range.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // name() is called on playbackState, so the playlist must carry a non-null
                        // state by the time this runs.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Looks up the current-time label lazily, for the same reason as the track title view.
     */
    private void updateTimeCurrent(String position) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }
    /**
     * True only when the service is bound and its playlist is the same list as the one shown. It
     * gates prev and next and every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameList(audioService.getPlaylist());
    }
    /**
     * Before API 23, writing system settings is an install-time permission, so no runtime check is
     * needed and the method reports access.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    /**
     * The spinner replaces the refresh item's icon. When the menu has not been inflated yet, the
     * request is remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Always clears startProgressWhenReady as well, so a spinner that was never shown is not
     * replayed by the next menu inflation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Hands the current playlist to the manager and starts SAVE on the shared playlist file. The
     * PLAYLIST_SAVED broadcast that follows is accepted but needs no handling.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.action.SAVE",
                null,
                this, Podcast24480_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast24480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }
    private void bindAudioService() {
        // The two flags prevent a second bind while one is active or in flight. Both are reset in
        // onStop after unbindService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev459376.app648814.audio.action.START",
                    null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE",
                    2);
            bindService(serviceIntent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev459376.app648814.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Tracks the audio-service binding. The binder is a WeakBinder whose reference yields the
     * service. On connect, the service either adopts this playlist or, if it already plays the
     * same list, that instance is adopted here, so both sides share one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            serviceBound = true;
            // The null check also covers a reference that yielded no service. In that case only
            // the menu is refreshed.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one to play.
                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else {
                    if (playlist.isSameList(servicePlaylist)) {
                        // The service's own instance replaces the local one, so later isSameObject
                        // checks in syncPlaylistWithService match and the adapter shows the
                        // service's current index.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Cache states are reconciled now that the service's playing state is known. A
                // pending auto-play starts track 0.
                startCacheSync();
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // goto_current_track visibility depends on the service, so onPrepareOptionsMenu must
            // run again.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes. The audioService field keeps its last value until
            // onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Reacts to AudioCacheService broadcasts. Status changes and cache loads redraw the list. A
     * finished or already present download that carries AUTOPLAY starts playing that track.
     * Deletions of tracks in this list and errors are reported in toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.mivorio.dev459376.app648814.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // A uri that is not in this playlist gives -1 and is ignored, so downloads
                    // started from other lists do not play here.
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    if (trackIndex != -1) {
                        boolean shouldPlay = intent.getBooleanExtra(
                                "com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
                        if (shouldPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The PLAY intent is built directly for AudioService with the track
                            // index, and bindAudioService then makes sure the activity is bound to
                            // follow the playback.
                            intent = new Intent(
                                    "com.mivorio.dev459376.app648814.audio.action.PLAY",
                                    null,
                                    Podcast24480.this,
                                    AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE",
                                    2);
                            startService(intent);
                            bindAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.mivorio.dev459376.app648814.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast24480.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev459376.app648814.extra.FILENAME");
                if ((fileName != null)
                        && fileName.equals(CACHE_FILENAME)) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR".equals(action)) {
                // Only a non-empty error message is shown, so an ERROR broadcast without text is
                // silent.
                String statusMessage =
                        intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
                if ((statusMessage != null) && (statusMessage.length() > 0)) {
                    Toast.makeText(Podcast24480.this,
                            statusMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Reconciles cache records with storage and playback, off the main thread. A finished download
     * whose file is missing or unreadable is marked incomplete. A QUEUED remote non-live item is
     * started when storage is writable. Stale PLAYING or STREAMING marks are set to STOPPED, and
     * the current track gets the service's real state. The result tells onPostExecute whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once, so a playlist broadcast or onDestroy on the main thread can't swap them
            // mid-scan.
            final Playlist playlist = Podcast24480.this.playlist;
            final AudioService audioService = Podcast24480.this.audioService;
            boolean dataChanged = false;
            if ((playlist != null) && (cacheService != null)) {
                boolean storageReadable = CachePrefs.isStorageReadable();
                boolean storageWritable = CachePrefs.isStorageWritable();
                // Without a bound service, only the completeness check in the else branch runs,
                // and no playback states are touched.
                if (audioService != null) {
                    boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                    AudioItem currentTrackItem;
                    if (isSameList) {
                        currentTrackItem = audioService.getCurrentItem();
                    }
                    else {
                        // When the lists differ, the stop check below is true whatever this
                        // placeholder matches, and the current-track branch needs isSameList, so
                        // its value does not affect states.
                        currentTrackItem = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    boolean isCurrentTrack;
                    for (int i = 0; i < trackCount; i++) {
                        // onStop calls cancel(true). Checking on each item ends the scan early
                        // instead of finishing the remaining tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentTrack = item.isSameItem(currentTrackItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // a completed download is kept only while its file can be read
                                    boolean cacheExists = storageReadable && isCachedFile(uri);
                                    if (!cacheExists) {
                                        cacheService.setItemComplete(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                // status comes from the same cacheItem object read before
                                // setItemComplete. A record that was just marked incomplete still
                                // goes through the status checks below.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (storageWritable && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // The arguments are the same as those of the plain
                                        // Download menu entry.
                                        cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING mark survives only on the track the
                                    // service is playing from this list. Every other track is
                                    // reset to STOPPED.
                                    if (!isSameList || !isCurrentTrack) {
                                        cacheService.setItemState(
                                                uri, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // This runs after the stop check, so the current track always ends
                            // with the service's state. Example: a PLAYING record while the
                            // service is paused becomes PAUSED. If the service is stopped, neither
                            // branch matches and the record keeps its earlier state.
                            if (isSameList
                                    && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                        dataChanged = true;
                                    }
                                    else {
                                        cacheService.setItemState(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemState(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean cacheExists = storageReadable && isCachedFile(uri);
                                    if (!cacheExists) {
                                        cacheService.setItemComplete(uri, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }
        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task does not touch the adapter, because onStop may already have
            // detached it from the cache.
            if (!isCancelled()) {
                if (dataChanged && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Each call starts a new task, and the field holds the most recent one, which onStop cancels.
     * It is called when either service connects and when this screen's cache file is loaded.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }
    /**
     * Follows AudioService broadcasts only while the service plays this screen's list.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and
     * ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This early return means broadcasts from playback of some other list never change
            // this screen.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev459376.app648814.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar and its label are updated only when a seek bar reference is held.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.mivorio.dev459376.app648814.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    updateTimeCurrent(FormatUtils
                            .formatMillis(position));
                }
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.ERROR".equals(action)) {
                String statusMessage =
                        intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    // Going through setStatusText means the error text is also saved with instance
                    // state and restored in onCreate.
                    setStatusText(statusMessage);
                }
            }
        }
    }
    /**
     * Installs playlists produced by the manager. LOADED and EXPANDED both reapply the stored
     * repeat mode and the current shuffle order, reconcile with the service, refresh the adapter
     * and menu, and hand the list to the service if it was playing the old one. LOADED also saves
     * the list. NOT_LOADED falls back to expanding. EXPANDED and ERROR_EXPANDING end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is the same playlist in use by the audio service?
                boolean isSameList = (audioService == null) ?
                        false : (audioService.getPlaylist() == null ?
                                true : audioService.getPlaylist().isSameList(playlist));
                // Repeat mode comes back as setRepeatMode last stored it, whatever the loaded file
                // held.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev459376.app648814.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // The loaded file's own repeat and shuffle values are replaced by these.
                Playlist.ShuffleMode savedShuffleMode = getPlaybackOrder();
                Playlist loadedList = Podcast24480_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Reconciling with the service runs before refreshAdapter, so the adapter
                    // already sees the corrected current index.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isSameList) {
                        // isSameList is true only when audioService was non-null, so the service
                        // is present here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list was usable, so it is rebuilt from resources, which also starts the
                // spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // is the same playlist in use by the audio service?
                boolean isSameList = (audioService == null) ?
                        false : (audioService.getPlaylist() == null ?
                                true : audioService.getPlaylist().isSameList(playlist));
                // Same steps as PLAYLIST_LOADED except the save, which the EXPAND request already
                // asked the manager to do.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev459376.app648814.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode savedShuffleMode = getPlaybackOrder();
                Playlist loadedList = Podcast24480_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hidden whether or not a list came back, so a failed expansion does not leave the
                // spinner running.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                        intent.getStringExtra(
                                "com.mivorio.dev459376.app648814.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not
                    // an exact constant name. Only ERROR_EXPANDING needs handling, to end the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Tracks the cache-service binding. On connect, the service is switched to this screen's cache
     * file before anything reads from it. Caching is enabled on the audio service when it plays
     * this list, the adapter gets the cache as its item source, and a state sync starts. On
     * disconnect, the adapter's source and the snapshot are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheServiceBound = true;
            // This must precede setItemSource and startCacheSync. Otherwise both would read
            // records from whatever file the service held before.
            cacheService.switchFile(CACHE_FILENAME);
            if (audioService != null) {
                if (playlist != null) {
                    boolean isSameList =
                            playlist.isSameList(audioService.getPlaylist());
                    if (isSameList) {
                        audioService.setUseCache(true);
                    }
                }
            }
            // recyclerView must already exist, which onCreate guarantees before any bind starts in
            // onStart.
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setItemSource(cacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setItemSource(null);
            }
        }
    };
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this,
                "material");
    }
    // periodically changes visibility of the current time view
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        // The flag flips on each run, so successive runs alternate the view.
                        // blinkVisible starts false, so the first run hides the time and the
                        // second shows it.
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Shows the service's playback position on the seek bar and the time label. A position of -1
     * means none and shows "0:00". While the service is playing, the runnable reposts itself every
     * 1000 ms on the seek bar, so the updates stop once playback pauses or stops and must be
     * posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    updateTimeCurrent(FormatUtils.formatMillis(position));
                }
                else {
                    seekBar.setProgress(position);
                    updateTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    // update again after 1 second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * -1 until onCreate asks ThemeHelper. The share actions use it to look up the app name.
     */
    int themeIndex = -1;
    /**
     * Replaced wholesale by PlaylistManagerReceiver, onCreate and onServiceConnected. Code that
     * keeps a reference, such as CacheSyncTask, copies it first.
     */
    private Playlist playlist;
    private ItemSource cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * bound is set in onServiceConnected and binding when bindService is called. onStop unbinds
     * when either is set, so a bind that has not connected yet is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * These three flags gate the context-menu groups 1 to 3. While they are false, selecting a
     * set-as-sound entry does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private View trackInfoView;
    private TextView trackTitleView;
    private String statusText;
    private Toast toast = null;
    private int flagMaskPrimary = -536870913;
    private int flagMaskSecondary = -536870913;
    private int toolbarSwatchColor;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so every
     * runnable posted from loader callbacks runs where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    /**
     * Sets up the list, restores saved state and gets a playlist. If the manager service has not
     * been started, an expandable list is loaded from its saved file, and a fixed list is built
     * from the resource arrays at once. If the manager is already running, as after a
     * configuration change, the list arrives by broadcast instead, and only the spinner is
     * restored.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Podcast24480_activity_title);
        // The layout chosen in setContentView must contain R.id.recycler. Every later adapter
        // access assumes this lookup succeeded.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }
        // restore state or use defaults
        boolean dialogCreated = false;
        if (icicle != null) {
            showingTrackInfo =
                    icicle.getBoolean("ShowingTrackInfo");
            dialogCreated = showingTrackInfo;
            // Each key here must match the one onSaveInstanceState writes, including the exact
            // spelling "LastBad7Html".
            lastBadHtml = icicle
                    .getString("LastBad7Html");
            pendingTrackInfoItem = icicle
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                dialogCreated = true;
            }
            trackInfoTitle = icicle
                    .getString("TrackInfoTitle");
            trackInfoAlbum = icicle
                    .getString("TrackInfoAlbum");
            trackInfoArtist = icicle
                    .getString("TrackInfoArtist");
            trackInfoYear = icicle
                    .getString("TrackInfoYear");
            trackInfoShoutcast = icicle
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = icicle
                    .getString("TrackInfoDescription");
            trackInfoScrollY =
                    icicle.getInt("TrackInfoScrollY", 0);
            statusText =
            icicle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady =
                    icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    icicle.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    icicle.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        if (!Podcast24480_PlaylistManager
                .isStarted(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast24480_track_types,
                    R.array.Podcast24480_track_files);
            if (playlistExpandable) {
                // An expandable list can be refreshed, so the refresh menu item is kept.
                needRefreshAction = true;
                // The maximum age is one day. When a dialog is being restored, 0 is passed
                // instead.
                loadPlaylistIfStale(
                        (!showingTrackInfo &&
                                !dialogCreated) ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // A non-expandable list is built synchronously from the four parallel arrays
                // (files, titles, descriptions, types), so it is on screen without any manager
                // round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast24480/podcast_playlist_648814_459376_24480";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast24480_track_files,
                        R.array.Podcast24480_track_titles,
                        R.array.Podcast24480_track_descriptions,
                        R.array.Podcast24480_track_types);
                resourceBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev459376.app648814."
                        + "Podcast24480_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }

        }
        else {
            // Only a fresh start recomputes expandability. After recreation the saved flags from
            // the bundle are kept.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast24480_track_types,
                        R.array.Podcast24480_track_files);
                needRefreshAction = playlistExpandable;
            }

            // show progress while the playlist is still loading
            if (Podcast24480_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Undoes onStart. An unsaved expandable list is saved, the sync task is cancelled, and both
     * services are unbound. The adapter's cache source is detached before the cache unbind, the
     * four receivers are unregistered, and cached views are dropped. Each field is reset, so the
     * next onStart binds and registers again instead of skipping.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24480_PlaylistManager
                .isSaved(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter stops reading from the cache service before that service is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItemSource(null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears any spinner request remembered for a menu that no longer exists.
        hideRefreshProgress();
    }
    /**
     * Binds the audio and cache services and registers the four receivers, each guarded by its
     * flag or null field, so repeated starts never register twice. The receivers are registered
     * dynamically and only live between onStart and onStop, so broadcasts sent while stopped are
     * missed. onServiceConnected and CacheSyncTask catch up on the state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode =
                PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.START",
                    null,
                    this, AudioCacheService.class);
            bindService(cacheIntent,
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app648814.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app648814.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app648814.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app648814.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev459376.app648814.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev459376.app648814.Podcast24480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    /**
     * Builds the toolbar menu. The share action is kept only when showShareAction is set. The
     * refresh item is kept only when the list can be expanded. When it is kept, its reference is
     * stored and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshProgress that ran before the menu existed, for example during
            // onCreate or from restored state.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Handles toolbar actions. Stop goes to the service. Repeat entries set the mode when a
     * playlist exists and otherwise go to the superclass. Go-to-current opens the episode screen
     * for the playing track. Share builds a "listening to" text, and refresh saves the scroll
     * position and expands the list. Unknown items and the shuffle entries are handled by the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean isSamePlaylist =
                            playlist.isSameList(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // These conditions match onPrepareOptionsMenu, and the toast covers a menu
                    // that was shown before the state changed.
                    if (isSamePlaylist
                            && (currentTrackIndex != -1)) {
                        Intent episodeIntent =
                                new Intent(this, Podcast24480_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX",
                                currentTrackIndex);
                        // The playlist is put into the manager before the episode screen starts.
                        Podcast24480_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                String shareText = "";
                // The share text is chosen in order: the service's track name and current uri,
                // then the local current item through formatNowPlaying, then the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackName =
                            audioService.getTrackName();
                    // The service's placeholder name for no track is not worth sharing, so it is
                    // skipped and only the uri is used.
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(
                                R.string.listening_to,
                                trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the rebuilt list arrives.
                saveListState();
                expandPlaylist();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * A value of -1 is ignored, so the last valid color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        if (vibrantColor != -1) {
            toolbarSwatchColor = vibrantColor;
        }
    }
    /**
     * Writes the state that onCreate restores, under the same keys. The scroll offset is read from
     * the live dialog view only while the dialog is showing. Otherwise the key is absent and
     * onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate see that a lookup was running and treat it as a
        // dialog being restored.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Writes the scroll row and playback state every time the screen loses focus, so they
        // survive the process being killed.
        saveListState();
        retainingInstance = false;
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Only an expandable list is refreshed here. A manager in state EXPANDED is asked to expand
     * again, and one in state SAVED reloads the file with a one-day limit. Other states need
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status =
                    Podcast24480_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(
                        DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    /**
     * goto_current_track is shown only when the service plays this list and a current index
     * exists. supportInvalidateOptionsMenu calls elsewhere make this run again when those change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            if ((playlist != null)
                    && (audioService != null)) {
                boolean isSamePlaylist =
                        playlist.isSameList(audioService.getPlaylist());
                int currentTrackIndex =
                        playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist
                        && (currentTrackIndex != -1));
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Cancels a running track-info loader and drops the pending item and the service reference.
     * Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Creates the managed dialogs. The progress dialog can be cancelled by the user, which stops
     * the loader. The info dialog inflates audio_track_info and keeps the view in trackInfoView,
     * where onPrepareDialog and onSaveInstanceState find it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the cached instance, so the next showDialog
                            // builds a new one and goes through onPrepareDialog again.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops saved state from reopening a dialog the
                                // user closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For the info dialog, it fills or hides each section from the trackInfo* fields. For the
     * progress dialog, it starts the loader that suits the pending item: HTML for live streams, an
     * asset descriptor for bundled files, and a local lookup for the rest. Each failure still
     * opens the info dialog with empty stats, and with no pending item the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty title shows a placeholder string, so the title line is never
                        // blank.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                // Every section follows the same pattern: heading, divider and text all become
                // visible with text, or GONE without it, so an empty section takes up no space.
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. ScrollView limits scrollTo to the current content height, which
                            // is not yet known at this point.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // For a live stream, the HTML loader runs only for a uri that is not lastBadHtml.
                // Otherwise the dialog opens at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final LoaderTaskCallback callback =
                                new LoaderTaskCallback() {
                            @Override
                            public void onLoadingComplete(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                            @Override
                            public void onLoadingFailed(String message, int code) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The progress dialog goes away immediately, and the info dialog
                                // is posted, so a failed lookup still shows the title and
                                // description.
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (item.type.isLiveStream()) {
                                                showTrackInfo(item, ListenerStats.empty());
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        HtmlLoaderTask htmlTask = new HtmlLoaderTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    final LoaderTaskCallback callback =
                            new LoaderTaskCallback() {
                        @Override
                        public void onLoadingComplete(ListenerStats stats) {
                            showTrackInfo(item, stats);
                        }
                        @Override
                        public void onLoadingFailed(String message, int code) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!item.type.isLiveStream()) {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Bundled tracks are read through an AssetFileDescriptor. Other non-live items
                    // go to LocalTrackInfoTask by uri.
                    if (item.isAsset()) {
                        AssetLoaderTask assetTask = new AssetLoaderTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String trackUri = item.uri;
                            String trackFolder = playlist.folder;
                            String filename;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A
                            // null or empty folder opens the uri as given.
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                filename = trackFolder + "/"
                                        + trackUri;
                            }
                            else {
                                filename = trackUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // No item is pending, for example after a restore in which the lookup was lost, so
                // the progress dialog is removed instead of spinning forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }
    /**
     * Handles the player buttons. Play hands this list to the service and starts the current
     * index, or 0 without a playlist. Prev and next go to the service only while it plays this
     * list. Otherwise they just move the local current index and redraw. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back, showing a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveNext(Playlist.MoveCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Decodes long-press menu entries. onCreateEpisodeMenu adds each one with the action code as
     * its group id and the track index as its item id. Example: an entry added with group 12 and
     * id 5 downloads track 5. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        int trackIndex = item.getItemId();
        switch (trackIndex != -1 ?
                item.getGroupId() : -1) {
            // The sound actions need write-settings access first and the storage permission
            // second. Each step that must ask the user records the request and resumes from its
            // result callback.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStorageForDownload(PERMISSIONS_REQUEST_SET_RINGTONE,
                                trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE,
                                trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStorageForDownload(PERMISSIONS_REQUEST_SET_NOTIFICATION,
                                trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStorageForDownload(PERMISSIONS_REQUEST_SET_ALARM,
                                trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM,
                                trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        // The index comes straight from the menu item id. A missing item leads to
                        // a toast.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText =
                                    formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper
                                        .getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean remoteTrack = audioItem.type.isLiveStream();
                        // Setting the pending item before showDialog lets onPrepareDialog pick it
                        // up and start the matching loader.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloading applies only to remote, non-live items. Without a bound cache
                    // service, a DOWNLOAD intent with AUTOPLAY true is sent instead, and the
                    // DOWNLOADED broadcast later starts playback through
                    // AudioCacheServiceReceiver.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same as download-and-play, but with AUTOPLAY false, so the finished download
                    // only updates the list.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Stream (group 14) and Play (group 15) both start the track through playTrackAt,
                // which resumes from any saved position.
                playTrackAt(trackIndex);
                break;
            case 15:
                playTrackAt(trackIndex);
                break;
            case 16:
                if (audioService != null) {
                    boolean isSamePlaylist =
                            (playlist != null) ?
                                    playlist.isSameList(audioService.getPlaylist())
                            : false;
                    // Pause and stop are sent only when the service plays this list and this track
                    // is current, so a stale menu cannot pause another track.
                    if (isSamePlaylist
                            && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isSamePlaylist =
                            (playlist != null) ?
                                    playlist.isSameList(audioService.getPlaylist())
                            : false;
                    if (isSamePlaylist
                            && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: {
                boolean needRefresh = false;
                boolean isSameList = false;
                // Rewind: for the track the service is playing, the player seeks to 0 and the
                // saved progress is cleared. For any other track only the saved progress is
                // cleared. Both cases need a cache service to reset the progress, and a change
                // triggers a redraw.
                if ((audioService != null) && (playlist != null)) {
                    isSameList =
                            playlist.isSameList(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        needRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(
                                playlist.getUri(trackIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or a DELETE intent when
                        // it is not bound. The DELETED broadcast then shows a toast.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }
    /**
     * Builds a track's long-press menu. Without a cache service only Share can appear. Remote
     * tracks with no cached file get download, cancel and stream entries according to their cache
     * state. Local or cached tracks get play, pause, stop, rewind and delete entries according to
     * the playback state. Each entry's group id is the action code that onContextItemSelected
     * decodes.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if ((audioItem != null)
                        && audioItem.isRemote()
                        && !audioItem.isLocalFile()
                        && !cacheService.hasFile(audioItem.uri)) {
                    String path = audioItem.uri;
                    CacheItem.CacheStatus status;
                    if (allowDownloadActions) {
                        // status is assigned inside the && chain, and the chain short-circuits.
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. Example: a DOWNLOADING item gets only Cancel below.
                        boolean canDownload = ((cacheService != null)
                                && ((status = cacheService.getItemState(path)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING));
                        if (canDownload) {
                            // Download-and-play is left out while the track is streaming, but
                            // plain Download is still offered.
                            if (cacheService.getItemState(audioItem.uri)
                                    != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading =
                            ((cacheService != null) && (cacheService
                            .getItemState(path)) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(13, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // status is read again here. Stream is offered unless the item is already
                    // STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
                    boolean canStream = ((cacheService != null)
                            && ((status = cacheService.getItemState(path)) != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING));
                    if (canStream) {
                        menu.add(14, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    boolean isSamePlaylist = false;
                    boolean currentTrack = false;
                    if (audioService != null) {
                        isSamePlaylist =
                                playlist.isSameList(audioService.getPlaylist());
                    }
                    // currentTrack can only be true when audioService was non-null, and the
                    // audioService calls below depend on that.
                    currentTrack = (isSamePlaylist
                            && playlist.isCurrent(trackIndex));
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (currentTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getItemProgress(audioItem.uri) > 0) {
                        menu.add(18,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isSamePlaylist = false;
                    boolean currentTrack = false;
                    if (audioService != null) {
                        isSamePlaylist =
                                playlist.isSameList(audioService.getPlaylist());
                    }
                    currentTrack = (isSamePlaylist
                            && playlist.isCurrent(trackIndex));
                    // playbackState is the service state copied in syncPlaylistWithService, so it
                    // can lag the service until the next sync.
                    AudioService.PlaybackState playbackState =
                            playlist.playbackState;
                    // Play is offered for every track except the current one while it is Playing.
                    if (!currentTrack
                            || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        // Any state other than Stopped, including Paused and Preparing, offers
                        // Stop for the current track.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getItemProgress(audioItem.uri) > 0) {
                        menu.add(18,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache actually holds a file for the uri.
                    if ((audioItem!= null)
                            && cacheService.hasFile(audioItem.uri)) {
                        menu.add(19,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added even when no cache service is bound, as long as the index is valid.
            if (shareEnabled) {
                menu.add(4,
                        trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Opens the episode screen for a tapped row. Negative indexes are ignored. The playlist is put
     * into the manager first, and the launch goes through AdHelper.runAction instead of a direct
     * startActivity.
     */
    @Override
    public void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent audioIntent = new Intent(this, Podcast24480_Episode.class);
            audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            audioIntent.putExtra("TRACK_INDEX", trackIndex);
            Podcast24480_PlaylistManager.setCurrentPlaylist(playlist);
            IntentAction intentAction = new IntentAction(this, audioIntent);
            AdHelper.runAction(this, intentAction);
        }
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * audio_main must contain the recycler, track_title and time_current ids that findViewById
     * looks up throughout this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * The request code is the sound type that checkStorageForDownload passed. If the permission
     * was granted, that sound is set for pendingItemPosition. The pending fields are cleared after
     * every result, including codes that go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }
    /**
     * Back from the write-settings screen, access is checked again instead of relying on
     * resultCode. With access, the remembered request continues into the storage-permission step.
     * Without it, the request is dropped. The superclass gets every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1)
                            && (pendingItemPosition != -1)) {
                        checkStorageForDownload(pendingPermissionRequest, pendingItemPosition);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
