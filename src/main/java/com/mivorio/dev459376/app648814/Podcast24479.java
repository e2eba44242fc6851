/*
 * Lists the episodes of one playlist in a RecyclerView and lets the user play, pause, download,
 * stream, rewind, delete, share or set an episode as a ringtone, notification or alarm sound,
 * through buttons, options items and a per-row context menu. The Playlist either comes straight
 * from four resource arrays in onCreate or is loaded or expanded by Podcast24479_PlaylistManager,
 * whose broadcasts replace the playlist field and redraw the list. onStart binds an AudioService
 * for playback and an AudioCacheService for files and download state and registers four broadcast
 * receivers; onStop undoes all of it. Each service connection, and the cache's LOADED broadcast,
 * runs a CacheSyncTask that brings cache records in line with the disk and the player. Track-info
 * dialogs and permission requests keep their progress in fields, some of which are saved to and
 * restored from the instance bundle.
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

public class Podcast24479 extends MivorioActivity
implements
View.OnClickListener, 
EpisodeAdapter.EpisodeClickListener, 
EpisodeAdapter.EpisodeMenuListener

{
    /**
     * Ids of the two managed dialogs, passed to showDialog and removeDialog and matched in
     * onCreateDialog and onPrepareDialog; DIALOG_GETTING_INFO is the progress dialog shown while a
     * track's info is gathered, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Static, so every instance of this activity shares it; onCreateEpisodeMenu reads it to decide
     * whether download entries (groups 11 and 12) are offered for a remote item that is not
     * cached.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared helper whose isReachable answer is what isParentReachable returns.
     */
    private static MivorioActivity.NavigationHelper navigationHelper =
        new MivorioActivity.NavigationHelper();

    // The audio service processes requests to play tracks as well as controlling
    // playback
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers and sets it only when null, onStop
     * unregisters and nulls it, which keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // The audio cache service does file management including downloads and deletes
    private boolean cacheServiceBound;
    /**
     * Set just before bindService in onStart. Together with cacheServiceBound it stops a second
     * bind, and onStop unbinds when either is set, so a bind still in flight is released too;
     * onStop resets both.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Most recent sync task; a new one is stored here on every service connection and on the cache
     * LOADED broadcast, and onStop cancels the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    // Track and view the state of the dialogs
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog, written by showTrackInfo and by the bundle restore in
     * onCreate and read by onPrepareDialog, where an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up: set before DIALOG_GETTING_INFO is shown, read by
     * onPrepareDialog to start the lookup, saved as "GettingTrackInfo", and cleared once
     * showTrackInfo runs or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    LoaderTask trackInfoTask;
    /**
     * Uri of the live stream whose stats page last failed to load; isNewHtml compares against it
     * so that stream is not fetched again and empty stats are shown instead. Declared volatile so
     * a write made on one thread is seen by reads on another; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    String lastErrorMessage;
    /**
     * Uri that initTrackInfoText looks up in the playlist to fill an empty title or description;
     * resetTrackInfo sets it back to null.
     */
    String trackInfoUri;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; decided in onCreate, saved in the bundle, and checked in onRestart to reload and in
     * onStop to save.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both a playlist and the audio service are at hand; the
     * service connection and refreshList each clear it after acting. onCreate sets it to false.
     */
    private boolean playOnLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null when the menu is not built yet or the entry was
     * removed; showProgressIndicator turns its action view into a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the spinner made before refreshItem existed, so
     * onCreateOptionsMenu can show it once the menu is built; saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set to true for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo shows the dialog until its OK button or cancel clears it;
     * saved in the bundle so onPrepareDialog can rebuild the dialog after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView; replaced by the resource build in onCreate, by
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, or by the service's own copy when that holds the same
     * list.
     */
    private Playlist playlist;
    private ItemSource itemSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Last text given to setStatusText, saved as "StatusText" and put back on the track title view
     * in onCreate.
     */
    private String statusText;
    /**
     * -1 means not read yet; onCreate fills it from ThemeHelper, and the share fallback uses it to
     * get the app name.
     */
    int themeIndex = -1;
    /**
     * Ringtone request waiting on a permission: the code is 1 for ringtone, 2 for notification and
     * 3 for alarm sound, and the item id is a playlist index. -1 in either means nothing is
     * pending; each refusal, cancel or result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read again from PodcastPreferences on every onStart, since the preference may have changed
     * while the activity was stopped.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // The toast object used to display notifications
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Same bound and binding pair as for the cache service, used by startAudioService, playTrack
     * and onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Each gates one context group in onContextItemSelected: ringtoneEnabled group 1,
     * notificationSoundEnabled group 2, alarmSoundEnabled group 3; when false that group's
     * selection does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the share entry (group 4) in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When true the share item stays in the action bar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = false;
    /**
     * Flipped by every run of blinkTimer's runnable; the value before the flip decides whether the
     * time view is shown.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, the main thread, so runnables posted here, such as the ones in showTrackInfo, show
     * and remove dialogs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * On connect it takes the service out of the WeakBinder and settles which playlist object both
     * sides use, then starts a cache sync. A service already holding this same list keeps its own
     * copy, which then replaces ours; an empty service is given ours.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, and get() can return null; the
            // audioService != null check below covers that case.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            audioServiceBound = true;
            // With no playlist yet nothing is handed over here; the later PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast pushes the list to the service instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Don't replace the service playlist unless it is empty.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service playlist is the same as ours, use the service copy.
                    if (playlist.isSameList(servicePlaylist)) {
                        // Adopting the service's object means the activity and the service read
                        // and move one shared current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        // The adapter must show the adopted object, or its rows would keep reading
                        // the replaced playlist.
                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no list or an empty one, so ours becomes the list it plays.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Synced after every connect so cache item states match what the service is doing
                // right now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A deferred request to play the first track is carried out now that the service
                // exists, then cleared so it runs once.
                if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            // Make sure options menu items are correctly enabled or
            // disabled
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy sets it to null.
            audioServiceBound = false;
        }
    };

    /**
     * On connect it opens this activity's cache data file, keeps the audio service using the cache
     * when it plays this list, gives the adapter the cache as item source and starts a sync; on
     * disconnect the adapter loses that source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheServiceBound = true;
            // The cache service's LOADED broadcast carries this same filename, and
            // AudioCacheServiceReceiver only reacts to LOADED for this name.
            audioCacheService.switchFile("Podcast24479_cache.dat");
            // If our playlist is the service playlist, keep auto-advancing.
            if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // From here on the adapter reads item state from this cache service.
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setItemSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache so its rows stop reading a service that is
            // gone.
            cacheServiceBound = false;
            itemSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setItemSource(null);
            }
        }
    };

    /**
     * Each run toggles the current-time view. blinkVisible starts false, so the first run hides
     * the view and sets the flag to true, the second shows it and sets it to false, and so on;
     * nothing happens while the view is null.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the time text, then posts
     * itself again after 1000 ms while the service is playing, so the updates stop by themselves
     * once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // The time view is looked up once and kept in the field; onStop does not
                        // clear this one.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Reposting only while playing ends the loop when playback is paused or
                    // stopped.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, an optional bracket of album, artist and
     * formatted date, then the uri, all put into the listening_to string. With title "Ep 1",
     * artist "B" and no album or date this gives "Ep 1 (B) " plus the uri; with no title the uri
     * alone is used, and with a null item an empty title.
     */
    private String buildStatusText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // Add album, artist and date where the audio item has them
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0; 
                // The bracket is written only when at least one of album, artist and date is
                // present, and its parts are joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's format.
                            title += ", " + DateUtils.formatDateTime(this, 
                                    DateParser.parse(year).getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, 
                                    DateParser.parse(year).getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this, 
                            DateParser.parse(year).getTime(), 
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    // One space separates the title part from the uri that follows.
                    title += " ";
                }
                title += item.uri;
            } else {
                // No title: the uri stands as the whole text, or an empty string when the uri is
                // null or empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
    
    /**
     * First step of a ringtone request once write-settings is allowed. It records the request,
     * then either acts at once when storage permission is already granted, asks right away, or
     * first shows a rationale dialog. The system answer comes back through
     * onRequestPermissionsResult with this same request code (1, 2 or 3).
     */
    private void requestStoragePermission(final int requestCode, final int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // pendingRequestCode is read when the button is tapped, so
                                        // the request carries the code stored above.
                                        ActivityCompat.requestPermissions(Podcast24479.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);                                        
                                        break;
                                    // Any button other than OK drops the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the system dialog is shown directly with the caller's
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission, so set it
            switch (requestCode) {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing.
            case 1 :
                setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 :
                setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 :
                setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;    
            }
            // The request has been acted on, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemId = -1;    
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds: DateUtils.DAY_IN_MILLIS is 24 hours, and 0 forces a reload. The reply comes
     * back as a PlaylistManager broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // The playlist manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver. The JSON filename is the one also used by expandPlaylist and
        // savePlaylist, so all three work on the same file.
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.LOAD",
                null,this,Podcast24479_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME",
                "Podcast24479_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Clears the lookup state at once, then on the main thread drops the progress dialog, builds
     * the title and stats texts and shows DIALOG_TRACK_INFO. With stats whose song title is "Live
     * set", the title reads item.title, two line breaks, then "Live set".
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                            // A failed lookup passes null and a skipped one passes
                            // ListenerStats.empty(), compared by reference; either way only the
                            // item title is shown and the stats section stays hidden.
                            if (stats == null || stats == ListenerStats.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String newLine = System.getProperty("line.separator");
                                if (stats.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + newLine + newLine 
                                        + stats.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Any non-zero streamStatus counts as online.
                                String online = stats.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);
                                // Five lines joined by the platform line separator: online state,
                                // current and unique listeners, peak listeners, maximum listeners
                                // and bitrate.
                                trackInfoShoutcast = online + newLine
                                        + getString(R.string.metadata_current_listeners, 
                                                stats.currentListeners, stats.uniqueListeners) + newLine
                                        + getString(R.string.metadata_peak_listeners, 
                                                stats.peakListeners) + newLine
                                        + getString(R.string.metadata_max_listeners, 
                                                stats.maxListeners)  + newLine
                                        + getString(R.string.metadata_bitrate, 
                                                stats.bitrate);
                            }
                            // Artist, album and year are cleared on this path, so onPrepareDialog
                            // hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A new result opens scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Clears every track-info text, the scroll offset and the uri of the shown item.
     */
    static void resetTrackInfo(Podcast24479 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
        activity.trackInfoUri = null;
    }

    /**
     * Fills an empty title or description from the playlist item whose uri is trackInfoUri.
     */
    static void initTrackInfoText(Podcast24479 activity) {
        if (activity.playlist != null && activity.trackInfoUri != null) {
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
    static void updateTrackInfoState(Podcast24479 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Shows DIALOG_TRACK_INFO for item with the result's metadata, the same way as
     * Podcast24479_TrackMetadataListener does; a null result means no metadata.
     */
    static void onAudioItemResult(Podcast24479 activity, AudioItem item, AudioItemResult result) {
        new Podcast24479_TrackMetadataListener(activity, item).onTrackMetadata(result != null ? result.metadata : null);
    }

    /**
     * Applies a repeat mode to the service and to the playlist, stores it in shared preferences
     * and, when a message is given, shows it in a reused toast. The options-menu callers pass null
     * to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = 
            getSharedPreferences("com.mivorio.dev459376.app648814.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name so PlaylistManagerReceiver can read it back with
                // RepeatMode.valueOf when a playlist arrives.
                editor.putString("REPEAT_MODE",mode.name());
                // commit writes synchronously, so the value is in place before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A single toast is reused so that messages don't pile up
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Shows an explanation with OK and Cancel, both routed to the same listener, which tells them
     * apart by the button id; dismissing with back goes to cancelListener instead. Callers clear
     * their pending request on anything but OK.
     */
    private void showPermissionDialog(String message, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);        
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }    

    // True when the cache service has a local file for the given URI
    private boolean hasCachedFile(String uri) {
        // The conditions short-circuit, so getItemPath is only called with a bound cache service
        // and a non-empty uri, and the result is whether that path exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }
    
    /**
     * True for any non-null url other than lastBadHtml; a null url gives false. With lastBadHtml
     * equal to "a", "b" gives true and "a" gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. After the explanation, OK opens the
     * system's write-settings screen for this package with request code 50; onActivityResult then
     * checks canWriteSettings again and continues with requestStoragePermission for the stored
     * code and item.
     */
    private void requestSettingsPermission(final int requestCode, final int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;
        String message = getString(R.string.write_settings_permission_request);
        
        showPermissionDialog(message, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev459376.app648814"));
                            // The result is handled in onActivityResult
                            startActivityForResult(intent,50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        );        
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service holds our current object, the index and state already agree and
                // only the state copy below is needed. When it holds some other object, the new
                // list is only handed over if it is the same list; a different list keeps playing
                // untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item there is the track it is
                    // actually playing. Otherwise the track is searched in the new list by item,
                    // then by uri; if the service plays X and X sits at index 5 of the new list,
                    // index 5 is used.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Try to find the current track index in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state before it becomes the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Stores the text, which onSaveInstanceState saves, and shows it on the track title view,
     * looking the view up again when the field has been cleared by playTrack or onStop.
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
     * Moves the playlist cursor to trackIndex and, when the adapter has an item there and the
     * service exists, makes this playlist the service's and sends it a play intent. Without the
     * service only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // The service playlist has to match this one
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // The action comes from the service itself and the intent names its class, so it
            // reaches that service.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO so playback resumes there; a
                // negative value means none is stored and playback starts at the beginning.
                int currentProgress = audioCacheService.getItemProgress(item.uri);
                if (currentProgress >= 0) {
                    playIntent.putExtra("com.mivorio.dev459376.app648814.extra.SEEK_TO", currentProgress);
                }
            }
            startService(playIntent);
            // Forgetting the view makes setStatusText look it up again.
            trackTitleView = null;
            // The same intent is used to bind when not bound yet; the flag stops another bind
            // attempt before the connection reports back.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Sets a playlist item as ringtone, notification or alarm sound by starting SetRingtoneService
     * with the item, the playlist folder and the type. It stops with a toast when external storage
     * is not mounted, there is no playlist, the index is invalid or the item is a live stream.
     */
    private void setAsRingtone(int id, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the selected item
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) { 
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Without a TelephonyManager the device is treated as a phone, so the
                        // request still goes through.
                        boolean onMobile = true;
                        TelephonyManager telephonyManager =
                                ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
                        if (telephonyManager != null) {
                            onMobile = telephonyManager.getPhoneType() !=
                                TelephonyManager.PHONE_TYPE_NONE;
                        }
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are set on any device. A device reporting PHONE_TYPE_NONE gets a
                        // toast for a ringtone request.
                        if (onMobile || 
                            ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev459376.app648814.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.mivorio.dev459376.app648814.SetRingtoneService.AUDIO_FOLDER", 
                                playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a RingtoneManager type for the toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE :
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION :
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM :
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds an empty playlist template, hands it to the playlist manager through its static
     * setCurrentPlaylist, and asks the manager to fill it from the four resource arrays and save
     * it to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        // Send Intent to start the playlist manager service
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.EXPAND",
                null,getApplicationContext(),Podcast24479_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same playlist id as the list built from resources in onCreate, so the expanded list and
        // the fixed one carry one identity.
        builder.playlistId = "Podcast24479/podcast_playlist_648814_459376_24479";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = currentOrderMode();
        // The receiver replaces this repeat mode with the one stored in preferences once the
        // expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev459376.app648814.Podcast24479_Episode";
        Podcast24479_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24479_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24479_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24479_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24479_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME",
                "Podcast24479_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        showProgressIndicator();
    }
    
    /**
     * Shows the current playlist: creates the adapter the first time, otherwise gives it the new
     * playlist and cache service, then scrolls back to the saved row. A pending playOnLoad plays
     * track 0 only when the service is stopped, or paused on another list; a pause on this list is
     * left as it is.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The cache service may still be null here; its connection callback passes it to
                // the adapter later.
                recyclerView.setAdapter(
                    new EpisodeAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast24479));
            } else {
                EpisodeAdapter adapter =
                        (EpisodeAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setItemSource(audioCacheService);
                    }
                }
            }
            // Restore the list index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row stored by savePosition, 0 when none was saved.
                int listIndex = prefs.getInt("listIndex",0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playOnLoad && playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
                playOnLoad = false;
            }
        }
    }

    /**
     * Yields the shuffle mode given to playlists built or loaded here; it starts from SEQUENTIAL,
     * and the playlist and service values are only consulted when that start value is null.
     */
    private Playlist.ShuffleMode currentOrderMode() {
        Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null ) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }
    
    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's own preferences; refreshList reads "listIndex" back.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = 
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when the service's playlist is the same list as ours; prev and next and the audio
     * service receiver depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before Android M write-settings is granted at install time, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // An indeterminate progress bar is used as the refresh item's action view
    private void showProgressIndicator() {
        // With no menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not bring the spinner back.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE action is
     * sent, so the manager saves this object; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.action.SAVE",
                null,this,Podcast24479_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.FILENAME",
                "Podcast24479_playlist.json");
        Podcast24479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Binds to the audio service with BIND_AUTO_CREATE, which creates it when needed, passing the
     * START action and player type. The two flags stop a second bind while one is in progress or
     * done; onStop clears them.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev459376.app648814.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }        
    }

    /**
     * Opens the episode detail screen for a row; negative ids are ignored. The playlist is handed
     * over through the manager's static setter so the detail screen reads the same object, and
     * CLEAR_TOP brings an existing detail instance forward instead of stacking another. The intent
     * is passed to AdHelper.runAction rather than started here.
     */
    @Override
    public final void onEpisodeClick(int id) {
        if (id >= 0) {
            Intent intent = new Intent(this, Podcast24479_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", id);
            Podcast24479_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.runAction(this, new IntentAction(this, intent));
        }
    }
    
    /**
     * Fills a row's context menu. Group ids are the codes onContextItemSelected switches on and
     * each item id is the playlist index. Items missing from the cache get download, cancel,
     * stream, pause, stop and rewind entries; items that are local or cached get play, pause,
     * stop, rewind and delete; share is added for any valid index.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // A remote, non-local item with no cached file; all other items take the branch
                // below.
                if (item != null && item.isRemote() && ! item.isLocalFile() &&
                        ! audioCacheService.hasFile(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus state = null;
                        // Downloads are offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play (11) is also left out while the item
                        // streams, so a streaming item offers only the plain download (12).
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getItemState(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && state != CacheItem.CacheStatus.DOWNLOADING
                                && state != CacheItem.CacheStatus.DOWNLOADED
                                && state != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getItemState(item.uri) !=
                                CacheItem.CacheStatus.STREAMING){
                                menu.add(11,id,Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,id,Menu.NONE,
                                R.string.audio_context_menu_download);                            
                        }
                    } 
                    // Cancel appears only while a download is running.
                    if (audioCacheService != null && audioCacheService.getItemState(item.uri) ==
                        CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13,id,Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamState = null;
                    // Stream is offered unless the item already streams, downloads, is downloaded
                    // or plays.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getItemState(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14,id,Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    // The row is the current item only when the service plays this list and the
                    // playlist's current index equals the row's id.
                    boolean isCurrentItem = 
                            audioService != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(id);
                    // Pause only while playing; stop while playing or paused, plus rewind when the
                    // position is past 0. A row that is not current gets rewind when the cache
                    // holds a saved progress above 0.
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16,id,Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,id,Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18,id,Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemProgress(item.uri) > 0) {
                        menu.add(18,id,Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Downloads are not offered, or the item is already in the cache
                    boolean isCurrentItem = 
                            audioService != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(id);
                    // This branch reads the state stored in the playlist instead of asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and its state is Playing.
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(15,id,Menu.NONE,R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        // Preparing also counts for pause, since the track is about to play.
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16,id,Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17,id,Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18,id,Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemProgress(item.uri) > 0) {
                        menu.add(18,id,Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete needs the file to exist in the cache.
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(19,id,Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid index, with or without a cache service.
            if (shareEnabled) {
                menu.add(4,id,Menu.NONE,R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermission. When writing is
     * now allowed and a request with both code and item is still pending, it goes on to the
     * storage permission; otherwise the request is dropped. Every request code is then passed to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If write settings is allowed and a request is pending, request storage 
            // permission
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play makes this playlist the service's and plays its current index (0
     * without a playlist); pause and stop go to the service; prev and next move the service when
     * it plays this list, and otherwise only move this playlist's cursor and redraw the rows.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play :
                if (audioService != null) {
                    // Use one playlist for both the activity and the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
                break;
            case R.id.pause :
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev :
                // When the service plays another list, pressing prev moves only this list's cursor
                // and no audio changes.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next :
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.MoveCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle :
                if (currentOrderMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat :
                // Without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;
                default :
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Group ids match those added in onCreateEpisodeMenu, and the item id is the playlist index. An
     * item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. When settings may be
            // written, the storage-permission step runs at once; otherwise the write-settings
            // screen comes first. The group number travels on as the pending request code.
            case 1 :
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestSettingsPermission(1, itemId);
                }
                break;
            case 2 :
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestSettingsPermission(2, itemId);
                }
                break;
            case 3 :
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestSettingsPermission(3, itemId);
                }
                break;
            case 4 :
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String status = buildStatusText(item);
                            // An empty status falls back to the listening_to string filled with
                            // the app name from ThemeHelper.
                            String text = status.length() == 0
                                    ? getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, themeIndex)) : status;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // right lookup for it.
            case 6 :
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Download and play. With a bound cache service the download is requested directly;
            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and its
            // DOWNLOADED broadcast plays the track. Local items and live streams are skipped.
            case 11 :
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri, false, true);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                }
                break;
            // Same as group 11, but the file is only downloaded, not played.
            case 12 :
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13 :
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack; whether the file or the stream is used is
            // up to the services.
            case 14 :
                playTrack(itemId);
                break;
            case 15 :
                playTrack(itemId);
                break;
            // Pause and stop act only on the current item of the list the service is playing; for
            // any other row nothing is sent.
            case 16 :
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17 :
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind. For the current item the service seeks to 0 and the saved progress is reset;
            // for any other item only the saved progress is reset. Without a cache service a
            // non-current item is left alone. Rows are redrawn after a rewind.
            case 18 :
                if (audioService != null && playlist != null) {
                    boolean rewound;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    } else {
                        rewound = false;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete runs directly on the bound cache service, or otherwise through a DELETE
            // intent; the DELETED broadcast then shows a toast.
            case 19 :
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            // An unknown group returns the superclass answer at once, skipping the handled flag
            // below.
            default:
                return super.onContextItemSelected(menuItem);
            }
            // Every known group reports the item as handled, even when its checks let nothing
            // happen.
            handled = true;
        } else {
            // Item id -1 means the item is not tied to a row.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24479_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read here only when no value is set yet.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }
        boolean trackInfoPending;
        // Restores the dialog texts and flags saved by onSaveInstanceState under the same keys.
        // trackInfoPending is true when a lookup was running or the dialog was showing, and then
        // forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Stays false here, so neither refreshList nor the service connection starts playback on
        // their own.
        playOnLoad = false;
        // Three paths. Unless a load or expand of this process is still to answer, an expandable
        // playlist is loaded through the playlist manager service and a fixed one is built from
        // resources right here. While one is pending, only the refresh flags and the progress
        // indicator are restored; its answer fills the list.
        if (!Podcast24479_PlaylistManager.isStarted(this)) {
            // The resource arrays of track types and files decide whether the manager must expand
            // the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24479_track_types,
                    R.array.Podcast24479_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away while track info is being shown, otherwise allow a day old copy
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from the four arrays with the same id
                // that expandPlaylist uses, and shown at once; the audio service gets it when its
                // connection arrives.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast24479/podcast_playlist_648814_459376_24479";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast24479_track_files,
                        R.array.Podcast24479_track_titles,
                        R.array.Podcast24479_track_descriptions,
                        R.array.Podcast24479_track_types);
                resourceBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
                resourceBuilder.shuffleMode = currentOrderMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev459376.app648814.Podcast24479_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // With a request pending but no saved state, the flags are recomputed from
                // resources. Otherwise the values read from the bundle above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24479_track_types, R.array.Podcast24479_track_files);
            }
            // An expansion already running gets its spinner back; it shows once the menu exists.
            if (Podcast24479_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys now change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Builds the two managed dialogs. The activity keeps a dialog built here and calls
     * onPrepareDialog before each show; removeDialog discards it, so the next show builds a new
     * one. OK and cancel on the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO :        
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(true);
            alertBuilder.setView(trackInfoView);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });
            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = alertBuilder.create();
            break;
        case DIALOG_GETTING_INFO :
            // An indeterminate spinner with a message, shown while a lookup runs.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // show builds a new one; with no task stored, nothing else is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO); 
                        }
                    }
                }
            );
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share stays as an always-shown action with its icon only when shareInActionBar is set, and
     * is removed otherwise. Refresh stays only when needRefreshAction is set and is captured as
     * refreshItem, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Unbinding and unregistering already happen in onStop; here only the lookup task is cancelled
     * and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }
    
    /**
     * Options items. Share builds its text from the service's track name and uri, or else from the
     * playlist's current item, and falls back to the app name. Refresh stores the scroll position
     * and expands the list again. The repeat items need a playlist, and goto_current_track opens
     * the detail screen for the playing track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        String status = "";
        switch (item.getItemId()) {
        case R.id.preferences :
            startActivity(new Intent(this,PodcastPreferences.class));
            break;
        case R.id.share :
            // Generate the share intent
            status = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getTrackName();
                // A missing title, or the no_track placeholder text, adds no title part to the
                // share text.
                if (title != null && title.length() > 0 && !title.equals(
                    getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                status = buildStatusText(playlist.getCurrentItem());
            }
            // With neither a title nor a current item, the text names the app.
            if (status.length() == 0) {
                status = getString(R.string.listening_to, 
                        ThemeHelper.getAppName(this, themeIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(shareIntent);
            break;
        case R.id.stop :
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.refresh :
            // The row is saved first so refreshList can scroll back to it when the expanded list
            // arrives.
            savePosition();
            expandPlaylist();
            break;
        case R.id.shuffle_mode_on : {
            Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
            result = false;
            break;
        }
        case R.id.shuffle_mode_off : {
            Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            result = false;
            break;
        }
        case R.id.repeat_mode_off :
            // Without a playlist the repeat items report false and the superclass gets them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.goto_current_track :
            if (playlist != null && audioService != null) {
                boolean plActive = playlist.isSameList(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // The detail screen only opens when the service plays this list and a current
                // index exists; it is the same test onPrepareOptionsMenu uses for the item's
                // visibility.
                if (plActive && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast24479_Episode.class);
                    // Use only one instance of the detail view
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX",currentTrack);
                    Podcast24479_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
            }
            break;
        default:
            result = false;
            break;
        }
        // The superclass is only consulted for items not handled here.
        return result || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and track for the next refreshList.
        savePosition();
        retainingInstance = false;
    }

    /**
     * DIALOG_TRACK_INFO is filled from the text fields, with the heading, divider and text of each
     * section hidden when its field is empty. DIALOG_GETTING_INFO starts the lookup for
     * trackInfoItem; each lookup path ends in showTrackInfo, which removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO :
            // Without the flag or the view the dialog keeps whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = 
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title string instead.
                        titleTextView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }    
                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = 
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = 
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = 
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = 
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = 
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new description has been laid
                            // out, so the saved offset is not limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            } );
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_INFO :
            // A final local copy lets the callbacks below refer to this item even if the field
            // changes later.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams load listener stats from an HTML page unless that same uri
                    // failed last time.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlLoaderTask task = new HtmlLoaderTask(new LoaderTaskCallback() {
                            @Override
                            public void onLoadingComplete(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                            @Override
                            public void onLoadingFailed(String message, int code) {
                                // The failed uri is remembered so the next request skips the fetch
                                // and shows empty stats.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, null);
                            }
                        } );
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A uri that failed before shows the dialog at once with empty stats,
                        // without another fetch.
                        showTrackInfo(item,ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    LoaderTaskCallback callback = new LoaderTaskCallback() {
                        @Override
                        public void onLoadingComplete(ListenerStats stats) {
                            showTrackInfo(item, stats);
                        }
                        @Override
                        public void onLoadingFailed(String message, int code) {
                            showTrackInfo(item, null);
                        }
                    };
                    // Asset items are read from the app's assets, others by their uri.
                    if (item.isAsset()) {
                        AssetLoaderTask task = 
                                new AssetLoaderTask(callback);
                        trackInfoTask = task;
                        try {  
                            String filename = item.uri;
                            String prefix = playlist.folder;
                            // The asset path is the playlist folder plus the uri: folder "audio"
                            // and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder uses
                            // the uri alone.
                            String path = prefix != null && !"".equals(prefix)
                                    ? prefix + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened, handled
                            // below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }  
                        catch (IOException e)  
                        {            
                            // On failure the dialog still opens, with the item's own title and
                            // description and no stats.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            showTrackInfo(item,null);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = 
                            new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // No item to look up, for example after a restore without one, so the progress
                // dialog is just removed.
                mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows goto_current_track only when the service plays this list and it has a current index.
     * supportInvalidateOptionsMenu after a connection or playlist load brings this check up to
     * date.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean plActive = playlist.isSameList(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                item.setVisible(plActive && currentTrack != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Answers to the storage request from requestStoragePermission, with codes 1 to 3 as there. A
     * grant sets the pending item as ringtone, notification or alarm sound; empty results, which
     * an interrupted request gives, count as refusal. Other codes go to the superclass, and every
     * code clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);                    
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;  
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    
    /**
     * Only expandable lists react. The manager's stored status decides: EXPANDED runs a new
     * expansion, SAVED loads the saved file if it is at most a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast24479_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads. The lookup item is stored
     * only while a lookup runs. The scroll offset is read from the live view and stored only while
     * the dialog shows; without it onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * Binds the audio and cache services and registers receivers for cache, audio, ringtone and
     * playlist manager broadcasts. Each registration is guarded by a null field and each bind by
     * its flags, so an onStart without a matching onStop adds nothing twice.
     */
    @Override
    protected void onStart() { 
        super.onStart();
        // Re-read the preference since the audio settings may have changed
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        // The cache connection's callback opens the cache file, feeds the adapter and starts a
        // sync.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Download, status, delete, load, cancel and error broadcasts of the cache service,
            // handled by AudioCacheServiceReceiver.
            IntentFilter cacheReceiverFilter = new IntentFilter("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheReceiverFilter);
            }
        }
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts of the audio service;
            // AudioServiceReceiver handles them only while the service plays this list.
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev459376.app648814.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev459376.app648814.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev459376.app648814.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev459376.app648814.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.mivorio.dev459376.app648814.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error replies of the playlist manager, handled
            // by PlaylistManagerReceiver.
            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, pmFilter);
            }
        }
    }

    /**
     * Releases everything onStart acquired, in order: saves an unsaved expandable list, cancels
     * the sync, unbinds both services, unregisters the four receivers, forgets cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist if necessary
        if (playlistExpandable && !Podcast24479_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelling makes the loop in doInBackground stop at its next item check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }        
        // The adapter is detached from the cache before the cache service is unbound, so rows stop
        // reading it.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItemSource(null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are found again by their lazy lookups after a restart.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 is ignored and the last valid color is kept.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev459376.app648814.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the playlist,
     * takes the stored repeat mode and the order mode, is synced with the service and shown; a
     * loaded one is also saved back. Not-loaded starts an expansion, and an ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one: true when the service has no list or was playing ours, and then the
                // new object is pushed to it after the sync.
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));
                // Repeat mode stored by setRepeatMode, OFF when none is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev459376.app648814.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode orderMode = currentOrderMode();
                Playlist loadedList = Podcast24479_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean notifyService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev459376.app648814.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode orderMode = currentOrderMode();
                Playlist loadedList = Podcast24479_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist ends here, whether or not a list came
                // back.
                hideProgressIndicator();                
            } else if (!"com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev459376.app648814.Podcast24479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                // hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev459376.app648814.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                    case ERROR_EXPANDING :
                        hideProgressIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: redraws rows on status changes, plays a finished download when
     * it was asked to autoplay, toasts on deletes and errors, and runs a sync with redraw when
     * this activity's cache file is loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                int trackIndex = -1;
                // A broadcast without a uri cannot be matched to a row and is ignored.
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if ( playlist != null ) {
                    trackIndex = playlist.indexOfUri(uri);
                }
                // A uri outside this playlist gives -1 and nothing is played.
                if (trackIndex != -1) {
                    boolean play = intent.getBooleanExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY",false);
                    if (play) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                        }
                        // A fixed PLAY action is used because audioService may be null here;
                        // startAudioService then binds if no bind exists yet.
                        Intent playIntent = new Intent("com.mivorio.dev459376.app648814.audio.action.PLAY",
                                null,
                                Podcast24479.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast24479.this, 
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
                // LOADED for another cache file belongs to some other list and is ignored.
                if (filename != null && filename.equals("Podcast24479_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR".equals(action)) {
                String message = 
                        intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24479.this, message, 
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Handles audio service broadcasts only while the service plays this list; others are dropped.
     * State changes redraw the rows, position changes move the seek bar and time text, and errors
     * are shown as the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = 
                        intent.getStringExtra("com.mivorio.dev459376.app648814.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 0);
                    // Update the list to reflect the new state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev459376.app648814.broadcast.POSITION_CHANGED".equals(action)) {
                    // Set the seek bar progress here
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app648814.extra.SEEK_POSITION",0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev459376.app648814.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev459376.app648814.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev459376.app648814.broadcast.ERROR".equals(action)) {
                    String errorMessage = 
                            intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Walks every playlist item off the main thread and brings the cache's records in line with
     * the disk and the player, then redraws the rows in onPostExecute when anything changed.
     * Complete items whose file is gone lose the flag, queued remote downloads are started, and
     * stale playing or streaming states become stopped.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Read once, so a playlist broadcast or onDestroy on the main thread can't swap them
            // mid-scan.
            final Playlist playlist = Podcast24479.this.playlist;
            final AudioService audioService = Podcast24479.this.audioService;
            boolean needsRefresh = false;
            if (playlist != null && audioCacheService != null) {
                // Both storage checks are read once per pass and used for every item.
                boolean storageReadable = CachePrefs.isStorageReadable();
                boolean storageWritable = CachePrefs.isStorageWritable();
                if (audioService != null) {
                    boolean plActive = playlist.isSameList(audioService.getPlaylist());
                    // When the service plays another list, plActive is false, which skips the
                    // current-track mirroring below and lets every playing or streaming record be
                    // stopped.
                    AudioItem currentTrack = plActive ? audioService.getCurrentItem() : AudioItem.empty();
                    // Check the state of every track in the list
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item so a cancel from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            if (audioCacheService.hasItem(itemUri)) {
                                // A completed item whose file is gone is no longer complete
                                CacheItem cacheItem = 
                                    audioCacheService.getItem(itemUri);
                                // A record marked complete loses the flag when storage cannot be
                                // read or its file is missing, for example after the file was
                                // removed outside the app.
                                if (cacheItem.complete && !(storageReadable && hasCachedFile(itemUri))) {
                                    audioCacheService.setItemComplete(itemUri, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Downloads are only started here when the cache storage is writable.
                                // Queued live streams and non-remote items are never started.
                                if (storageWritable &&
                                        status == CacheItem.CacheStatus.QUEUED) {
                                    // Start the queued download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadItem(item.uri,false,false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!plActive || !isCurrentTrack)) {
                                    // Only the track the service plays this list with may stay
                                    // playing or streaming; any other such record becomes STOPPED.
                                    audioCacheService.setItemState(itemUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // Mirror the service's playback state for the current track
                            if (plActive && isCurrentTrack) {
                                // Playing is recorded as STREAMING or PLAYING depending on how the
                                // service plays, and paused as PAUSED; a stopped service changes
                                // nothing. Each write sets needsRefresh even when the state was
                                // already the same.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(itemUri,
                                                CacheItem.CacheStatus.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        audioCacheService.setItemState(itemUri,
                                                CacheItem.CacheStatus.PLAYING);                                        
                                        needsRefresh = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(itemUri,
                                            CacheItem.CacheStatus.PAUSED);                                  
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completion flags are checked
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // The same completion check as above, the only check possible without
                            // the service.
                            String itemUri = item.uri;
                            if (audioCacheService.hasItem(itemUri)
                                    && audioCacheService.getItem(itemUri).complete
                                    && !(storageReadable && hasCachedFile(itemUri))) {
                                audioCacheService.setItemComplete(itemUri, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the raw AsyncTask can return it as an Object; onPostExecute unboxes it.
            return new Boolean(needsRefresh);
        }

        /**
         * Nothing is redrawn after a cancel; AsyncTask calls this instead of onPostExecute.
         */
        @Override
        protected void onCancelled() {
        }

        // Refresh the list when the sync changed anything
        @Override
        protected void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;
            // The isCancelled check guards the redraw as well; the result is always the Boolean
            // made in doInBackground, so unboxing it cannot meet null.
            if (!isCancelled() && needsRefresh && 
                recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
