/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it, while mirroring the state of two bound services: an audio player service
 * and an audio cache service. onStart loads the playlist, shows a track, binds both services and
 * registers three broadcast receivers; onStop saves the cache, unbinds and unregisters them again.
 * Almost every method reads the shared fields playlist, trackIndex, audioService and cacheService,
 * and many act on live player data only when the playlist is the service's list and trackIndex
 * equals the service's currentIndex. Playback requests go to the audio service as intents;
 * download and delete requests call the cache service directly when it is bound and fall back to
 * intents when it is not. Broadcasts from the player, the cache and the downloader then update the
 * status text, seek bar, download progress and menu items.
 */
package com.mivorio.dev459376.app648814;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev459376.app648814.AudioService.PlaybackState;
import com.mivorio.dev459376.app648814.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast24480_Episode extends MivorioActivity {
    /**
     * -1 means the category has not been looked up yet; onCreate resolves it through ThemeHelper
     * from getCategoryClassName.
     */
    int categoryId = -1;
    /**
     * Each receiver is null while unregistered; onStart creates and registers one only when the
     * field is null, and onStop unregisters it and nulls the field, so each registration is paired
     * with one unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Flipped on every blink tick; when true, the tick shows the current time and the next tick
     * hides it.
     */
    private boolean blinkVisible;

    /**
     * -1 means no episode is shown. showTrack is the only method that assigns it, and only when
     * the playlist has an item at the requested index. It is saved under "Track" so a recreated
     * screen reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * Static, so its value is shared by every instance of this screen; it gates the download
     * entries of the context menu and all three download-related items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference; the play button and
     * the context menu's Play entry pass it to startPlayback, while the Stream entry ignores it.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the constructing thread's looper; used to restore the status text a few seconds
     * after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    /**
     * True between onServiceConnected and onStop or a disconnect; startAndBindService skips
     * bindService while it is set.
     */
    private boolean serviceBound;
    /**
     * Set just before bindService so onStart does not bind a second time while a connection is
     * still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Both service references come out of a WeakBinder and are null whenever the service is
     * unbound, disconnected or no longer referenced, so callers check them before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Static helper used only to decide whether the parent screen is reachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Kept as fields so updatePlayButtons can put these same instances onto the buttons container
     * as the playback state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * The podcast this screen serves; Podcast24479_Episode overrides these four.
     */
    protected Playlist getManagerPlaylist() {
        return Podcast24480_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Per-podcast cache file name: loaded when the cache service connects, saved in onStop
     * (directly or through a SAVE_CACHE intent), and compared with the FILENAME extra of LOADED
     * broadcasts.
     */
    protected String getCacheFileName() {
        return "Podcast24480_cache.dat";
    }

    protected int getTitleResId() {
        return R.string.Podcast24480_activity_title;
    }

    protected String getCategoryClassName() {
        return "com.mivorio.dev459376.app648814.Podcast24480";
    }

    /**
     * Returns the seek bar's progress, in the same unit as its max (milliseconds, see showTrack
     * and syncPlayerState), or 0 without a seek bar; startPlayback sends it as SEEK_TO so playback
     * starts where the bar stands.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return getSeekBar().getProgress();
        }
        return 0;
    }

    /**
     * Returns "" without a playlist or without a shown track.
     */
    private String getCurrentFileUrl() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";

    }

    /**
     * The cache state wins over the given default unless the cache service is unbound or reports
     * NONE. For example, while playing, a file reported as DOWNLOADING shows that label, and a
     * file with state NONE shows PLAYING.
     */
    private CacheStatus resolveCacheStatus(String fileUrl, CacheStatus defaultStatus) {
        CacheStatus cacheStatus = cacheService != null ?
                cacheService.getItemState(fileUrl) : CacheStatus.NONE;
        return cacheStatus == CacheStatus.NONE ? defaultStatus : cacheStatus;
    }

    /**
     * Reconciles this screen's playlist with the one the audio service holds, so the screen and
     * the player agree on which list and which track are current.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // reference.get() can yield null if the service object is no longer referenced, so
            // nothing below runs and serviceBound stays false in that case.
            audioService = (AudioService) ((WeakBinder) service).reference.get();

            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlist reconciliation below, so it compares against the
                // playlist as it stood when the connection arrived.
                syncPlayerState();
                if (playlist != null) {

                    Playlist activePlaylist = audioService.getPlaylist();
                    // An empty or absent service list is simply replaced by this one; playerType 2
                    // is the same value every PLAYER_TYPE extra in this class carries.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                    }
                    else {
                        // Adopting the service's own instance means getCurrentIndex and
                        // playbackState read here reflect what the service is actually playing.
                        if (playlist.isSameList(activePlaylist)) {
                            playlist = activePlaylist;

                        }
                        else {
                            // A different list is handed over only when the service's list is not
                            // preparing, playing or paused, so playback started from another
                            // screen keeps running.
                            if (!((activePlaylist.playbackState == PlaybackState.Preparing) || (activePlaylist.playbackState == PlaybackState.Playing) ||
                                    (activePlaylist.playbackState == PlaybackState.Paused)))
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;

                            }
                        }
                    }

                    // Rebuilds the options menu so the goto and download items account for the
                    // newly bound service.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // If the shown track is the one the service has paused, the current time
                        // starts blinking just as it does after a Paused broadcast.
                        if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                            AudioItem currentAudioItem = playlist.getCurrentItem();
                            if (currentAudioItem != null && currentAudioItem.isSameItem(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
                else {
                    // No playlist yet: the service's list is adopted only when it is non-empty,
                    // belongs to player type 2 and was created from this activity class (exact
                    // class name match, or the class name contains its sourceName); the screen
                    // then shows that list's current track.
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(activePlaylist.sourceClassName) || activityClassName.contains(activePlaylist.sourceName)) {

                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the reference so every null check elsewhere treats the player as absent until
            // the next bind.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads this podcast's cache file, then refreshes status, saved progress and download menus
     * for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;

            if (cacheService != null) {
                // loadCache is given the same name that AudioCacheServiceReceiver checks on LOADED
                // broadcasts, which then refreshes the download menus again once loading
                // completes.
                cacheService.loadCache(getCacheFileName());

                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        updateStatusFor(currentAudioItem.uri);
                        // Saved progress from the cache is applied only when the shown track is
                        // not the one the audio service is on; for that track syncPlayerState and
                        // progressRunnable supply the live position instead.
                        boolean useActivePlaylist = false;
                        if (audioService != null) {
                            Playlist activePlaylist = audioService.getPlaylist();
                            useActivePlaylist = playlist.isSameList(activePlaylist);
                            useActivePlaylist = useActivePlaylist && audioService.currentIndex == trackIndex;
                        }
                        else {
                            useActivePlaylist = false;
                        }

                        if (!useActivePlaylist) {
                            updateProgressFor(currentAudioItem.uri);
                        }
                    }

                    // Runs whenever a playlist exists, even without a shown item, so the menu
                    // items are hidden or shown to match the cache.
                    updateDownloadMenus();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Background colour for the controls and header, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text and icon colour; replaced by a contrast colour from the toolbar theme or by the swatch
     * text colour in applyColors.
     */
    private int themeColor = 0xdfffffff;
    /**
     * With -1, derives the colour as the contrast of the toolbar theme colour, keeping the
     * previous themeColor if the theme attribute resolves to 0; any other value is used as given.
     * The icons are tinted with SRC_IN, so only their shape keeps its alpha and takes the new
     * colour, and views absent from the layout are skipped.
     */
    private void applyColors(int color) {
        if(color==-1)
        {
            int toolbarTheme = ThemeResolver.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme!=0)
            {
                themeColor = ThemeResolver.getContrastColor(ThemeResolver.getThemeColor(this, toolbarTheme));
            }
        }
        else
            themeColor = color;
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.status_text);
        if(textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.track_text);
        if(textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.date_text);
        if(textView != null)
            textView.setTextColor(themeColor);
    }

    /**
     * startService delivers the intent's action to the service each time; binding happens only
     * once. When already bound, onServiceConnected will not fire again, so the screen resyncs
     * immediately instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncPlayerState();
        }
    }

    /**
     * Context menus can be built repeatedly from the same views; checking the id first keeps each
     * entry from being added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resourceId);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views from the current cache and
     * player state; ids 11 to 19 are the ones dispatched in onContextItemSelected. Nothing is
     * added while the cache service is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {

                AudioItem currentAudioItem = playlist.getItem(trackIndex);
                // Streaming here means a remote item with no cached copy; only then are the
                // download, cancel and stream entries considered.
                boolean isStreaming = currentAudioItem != null &&
                        currentAudioItem.isRemote() && !cacheService.hasFile(getCurrentFileUrl());
                if (isStreaming) {

                    if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);

                    }
                    if (isQueued(getCurrentFileUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    }
                    // Stream is offered only when the file is in none of the listed states; for
                    // example a QUEUED file still gets a Stream entry, while a DOWNLOADING one
                    // does not.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheStatus cacheStatus = cacheService.getItemState(getCurrentFileUrl());
                        canStream = cacheStatus != CacheStatus.STREAMING &&
                                cacheStatus != CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheStatus.PLAYING &&
                                cacheStatus != CacheStatus.PAUSED;
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                    }

                    // isCurrentTrackActive returns true only with a bound service, so the
                    // audioService call after && is never reached with a null reference.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);

                    }
                }
                else {

                    // Play appears when the service is on another track or not playing; Pause and
                    // Stop only for the shown track, Stop also while it is paused.
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);

                        }
                    }
                    else {
                        // Without a service, isCurrentTrackActive is false, so the ||
                        // short-circuits to true without touching audioService and Play is always
                        // added here.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);

                        }
                    }
                }

                // Rewind is listed only once the bar has moved past the start.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

                }

                // Delete depends solely on a cached copy of the shown file, whether or not it is
                // streaming.
                if (cacheService.hasFile(getCurrentFileUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Runs the action chosen from the context menu. Download and delete call the cache service
     * directly when bound and otherwise send an intent through startService, which also starts the
     * cache service if it is not running; cancel has no intent fallback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean found = true;
        Intent intent = null;
        switch (item.getItemId()) {
            // Download and play: true is passed here, matching the AUTOPLAY extra of the intent
            // path; the DOWNLOADED broadcast carrying AUTOPLAY then starts playback in
            // AudioCacheServiceReceiver.
            case 11:

                if (cacheService != null) {
                    cacheService.downloadItem(getCurrentFileUrl(), false, true);
                }
                else {
                    intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:

                if (cacheService != null) {
                    cacheService.downloadItem(getCurrentFileUrl(), false, false);
                }
                else {
                    intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            // Forces streaming regardless of the preferred play mode.
            case 14:

                startPlayback(PlayMode.STREAM);
                break;
            case 15:

                startPlayback(playMode);
                break;
            case 16:

                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            // STOP is sent only when this screen's list is the one the service holds, so another
            // screen's playback is left alone.
            case 17:

                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev459376.app648814.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which is the one playing; the visible bar is reset only when the shown track is that
            // item.
            case 18:

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setItemProgress(currentAudioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 19:

                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;
            default:
                found = super.onContextItemSelected(item);
                break;
        }
        return found;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    /**
     * Cached seek bar; onStop sets it back to null, so the next access looks it up again.
     */
    private SeekBar seekBar;
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Toggles the current time display on each tick while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while playing. The bar moves only when the shown track is the
     * service's current one, and the runnable reposts itself only while isPlaying is true, so
     * pausing or stopping ends the loop until syncPlayerState posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean matches = playlist != null &&
                        playlist.isSameList(audioService.getPlaylist());
                matches = matches && audioService.currentIndex == trackIndex;
                if (matches) {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less is shown as 0:00 with the bar at the start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Restores visibility after stopping, because the blink may have left the time hidden; without
     * a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrent != null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up once and reuses it; a layout without the view makes this a no-op.
     */
    private void setCurrentTime(final String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Moves the bar to the start and shows 0:00; used when playback stops or the shown track is
     * not the one playing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private void updateStatusFor(String urlForFile) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getItemState(urlForFile);
            setStatusFromState(status);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label, so an idle
     * episode has no status line.
     */
    private void setStatusFromState(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar hides itself once progress reaches max; for example 500 of 1000 is shown half full,
     * while 1000 of 1000 hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a player state onto the buttons, blink and status. Playing resyncs the bar and shows
     * the cache state or PLAYING; Paused blinks and shows PAUSED; Stopped resets the bar and shows
     * the cache state or STOPPED; Preparing shows buffering only for a remote item with no cached
     * copy.
     */
    private void updatePlaybackState(PlaybackState playbackState) {
        updatePlayButtons(playbackState == PlaybackState.Playing);
        if (playbackState == PlaybackState.Playing) {
            syncPlayerState();
            stopBlinking();

            setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
        }
        else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            setStatusFromState(CacheStatus.PAUSED);
        }
        else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();

            setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
        }
        else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote()) {
                    if (cacheService == null || !cacheService.hasFile(currentItem.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The player's position is stored only while the player is on fileUrl. A position of -1 means
     * no audio service is bound or the player is on another item. In that case only the status is
     * stored, and the saved position is left as it was.
     */
    private void savePlaybackStatus(String fileUrl, CacheStatus status) {
        if (fileUrl != null && cacheService != null && playlist != null) {
            int position = -1;
            // The position is read only when the player's current item has this exact URI,
            // otherwise -1 is kept.
            if (audioService != null && fileUrl.equals(audioService.getCurrentItem().uri)) {
                position = audioService.getCurrentPosition();
            }

            if (position != -1) {
                cacheService.setItemProgressState(fileUrl, position, status);
            }
            else {
                cacheService.setItemState(fileUrl, status);
            }
        }
    }

    /**
     * Only a saved position above 0 moves the bar; a position of 0 leaves it where it is, so a
     * fresh episode keeps whatever the bar showed.
     */
    private void updateProgressFor(String urlForFile) {
        if (cacheService != null) {

            int position = cacheService.getItemProgress(urlForFile);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatMillis(position));
            }
        }
    }

    /**
     * The goto item becomes visible only when the service is bound, a track is shown, this
     * playlist is the service's list, and the shown index differs from the playlist's current one;
     * for example shown 3 with current 5 shows it. The menu is rebuilt only when visibility
     * actually changes.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean current = gotoTrackItem.isVisible();
            boolean target = audioService != null && trackIndex != -1;
            target = target && isPlaylistActive();
            target = target && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if (current != target) {
                gotoTrackItem.setVisible(target);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes visibility of the download, cancel and delete items and rebuilds the menu only if
     * at least one of them changed. Download needs a streaming item that canDownload accepts,
     * cancel needs a streaming item whose cache state is DOWNLOADING, delete needs a cached copy.
     */
    private void updateDownloadMenus() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String currentFileUrl = getCurrentFileUrl();


            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean isStreaming = currentAudioItem != null &&
                    currentAudioItem.isRemote() && !cacheService.hasFile(currentFileUrl);

            if (downloadItem != null) {
                boolean current = downloadItem.isVisible();
                boolean target = isStreaming && canDownload(currentFileUrl);
                if (current != target) {

                    downloadItem.setVisible(target);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean current = cancelDownloadItem.isVisible();
                boolean target = isStreaming && cacheService != null
                        && cacheService.getItemState(currentFileUrl) == CacheStatus.DOWNLOADING;
                if (current != target) {

                    cancelDownloadItem.setVisible(target);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean current = deleteItem.isVisible();
                boolean target = cacheService.hasFile(getCurrentFileUrl());
                if (current != target) {

                    deleteItem.setVisible(target);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {

                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {

                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {

                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Null and empty URIs never match, so an empty current URL (no track shown) is not treated as
     * equal to an empty broadcast extra.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl());
    }

    /**
     * Starts playback of the shown track by handing the playlist to the service and sending a PLAY
     * intent with the track index, player type 2 and the bar position. Local files and assets play
     * directly; remote non-live items play from cache if present, stream when mode is STREAM, and
     * otherwise are downloaded with autoplay. A live stream matches neither branch, so nothing is
     * started for it.
     */
    private void startPlayback(PlayMode mode) {
        Intent intent;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem currentAudioItem = playlist.getItem(trackIndex);

            if (currentAudioItem != null) {
                int seekPosition;
                if (currentAudioItem.isLocalFile() || currentAudioItem.isAsset()) {

                    intent = new Intent("com.mivorio.dev459376.app648814.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                    // The bar position is also stored as the item's progress, so a later visit
                    // restores the bar to where playback was started.
                    seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setItemProgress(currentAudioItem.uri, seekPosition);
                    }

                    setStatusFromState(CacheStatus.PLAYING);
                    startAndBindService(intent);
                }
                else if (!currentAudioItem.type.isLiveStream() && currentAudioItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.hasFile(currentAudioItem.uri)) {

                            intent = new Intent("com.mivorio.dev459376.app648814.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.SEEK_TO", seekPosition);
                            cacheService.setItemProgress(currentAudioItem.uri, seekPosition);
                            // If the service is already streaming this same file, the label says
                            // STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                setStatusFromState(CacheStatus.STREAMING);
                            }
                            else {
                                setStatusFromState(CacheStatus.PLAYING);
                            }
                            startAndBindService(intent);
                        }
                        else if (mode == PlayMode.STREAM) {

                            intent = new Intent("com.mivorio.dev459376.app648814.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev459376.app648814.extra.SEEK_TO", seekPosition);
                            cacheService.setItemProgress(currentAudioItem.uri, seekPosition);
                            // Conversely, in stream mode the label says PLAYING when the service
                            // is already playing a cached copy of this file.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingCachedFile()) {
                                setStatusFromState(CacheStatus.PLAYING);
                            }
                            else {
                                setStatusFromState(CacheStatus.STREAMING);
                            }
                            startAndBindService(intent);
                        }
                        else {
                            // Download-first path: requires canDownload, a non-empty URI and
                            // writable storage; the bar position is stored as progress before
                            // queueing, and playback begins later from the DOWNLOADED broadcast.
                            if (canDownload(currentAudioItem.uri)) {
                                String fileUrl = currentAudioItem.uri;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    if (CachePrefs.isStorageWritable()) {

                                        cacheService.setItemProgress(currentAudioItem.uri, getSeekPosition());
                                        // A false return means the download was not queued, which
                                        // is reported with a toast.
                                        boolean queued = cacheService.downloadItem(fileUrl, false, true);
                                        if (!queued) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * True when this screen's playlist is the list the service holds, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSameList(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * False while the cache is unbound; otherwise true for any state but QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so for example a STREAMING or PAUSED file can still be downloaded.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getItemState(fileUrl);
            return status != CacheStatus.QUEUED &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING;
        }
        return false;
    }

    /**
     * True while a download for the file is waiting or running; false while the cache is unbound.
     */
    private boolean isQueued(String fileUrl) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getItemState(fileUrl);
            return status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING;
        }
        return false;
    }

    /**
     * Pauses only when the service is on the shown track of this list. The cache state is set to
     * PAUSED before the PAUSE intent is sent, so the status is already stored when the Paused
     * broadcast arrives.
     */
    private void pausePlayback() {
        Intent intent;
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        boolean pause = playlist.isSameList(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        if (pause) {
            if (cacheService != null) {
                cacheService.setItemState(getCurrentFileUrl(), CacheStatus.PAUSED);
            }
            intent = new Intent("com.mivorio.dev459376.app648814.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Looks the seek bar up again every time, since onStop clears it. With a prepared player on
     * the shown track, the bar's max is set to the duration, position and total time are shown and
     * polling starts; otherwise the bar shows the saved cache progress. It then installs the drag
     * listener and sets the play or pause button.
     */
    private void syncPlayerState() {
        boolean isPlaying = false;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean matches = playlist != null &&
                    playlist.isSameList(audioService.getPlaylist());

            matches = matches && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && matches) {

                // The bar's max and progress use the player's millisecond positions, so
                // formatMillis can label any bar value directly.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second poll; progressRunnable keeps reposting itself only
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null) {
                    int position = cacheService.getItemProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A drag seeks the player only when it is on the shown track, but the time label and
            // saved cache progress are always updated, so a later Play starts from the dragged
            // position through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean set = playlist != null &&
                                playlist.isSameList(audioService.getPlaylist());
                        set = set && audioService.currentIndex == trackIndex;
                        if (set) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setItemProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service is playing this exact track.
            if (audioService.isPlaying() && matches) {
                isPlaying = true;
            }
            updatePlayButtons(isPlaying);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
        }
    }
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Swaps the visible button and points the whole buttons container at the matching listener, so
     * a tap anywhere on it does what the visible button shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ?
                    pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Displays the episode at index. An index the playlist has no item for changes nothing,
     * including trackIndex; otherwise trackIndex is set first, because the status, progress and
     * menu helpers called below read it through getCurrentFileUrl.
     */
    private void showTrack(int index) {

        if (playlist != null) {

            AudioItem currentAudioItem = playlist.getItem(index);
            if (currentAudioItem != null) {

                trackIndex = index;
                String title = currentAudioItem.title;

                String description = currentAudioItem.description;
                String timeString = "";
                // A parseable date is shown relative to now with minute resolution and abbreviated
                // units; an unparseable one is shown as the raw string.
                if (currentAudioItem.date != null && currentAudioItem.date.length() > 0) {
                    Date date = DateParser.parse(currentAudioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence rel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        timeString = rel.toString();
                    }
                    else {
                        timeString = currentAudioItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                String trackPositionText = "";
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {

                    // The position is shown 1-based; index 0 of a 12-item list is formatted with 1
                    // and 12.
                    trackPositionText = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackPositionText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (timeString != null && timeString.length() > 0) {

                    if (dateText != null) {
                        dateText.setText(timeString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText
                        = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null && description.length() > 0) {
                        descriptionText.setText(description);
                    }
                    else {

                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeadingText
                        = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(currentAudioItem.uri);
                updateProgressFor(currentAudioItem.uri);
                // The item duration is in seconds while the bar works in milliseconds, so 95
                // seconds gives a max of 95000.
                if (currentAudioItem.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(currentAudioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentAudioItem.duration * 1000);
                    }
                }

                updateGotoMenu();
                updateDownloadMenus();

                // Applies the same state handling as updatePlaybackState, reading the state
                // straight from the bound service instead of a broadcast.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());

                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        syncPlayerState();
                        stopBlinking();

                        setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
                    }
                    else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusFromState(CacheStatus.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (cacheService == null || !cacheService.hasFile(currentItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                new StringBuilder("Podcast (").append(ThemeHelper.getCategoryName(this, categoryId)).append(")");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list this screen shows; replaced by the service's instance when they are the same list,
     * and by the manager's playlist in onStart and onNewIntent.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every updater checks them
     * before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return(navigationHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the buttons to their click listeners and registers them for the context menu, resolves
     * the category id, restores the shown track from saved state or the launch intent, loads the
     * banner and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleResId());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (categoryId == -1) {
            categoryId = ThemeHelper.getCategoryId(this, getCategoryClassName());
        }

        if (savedInstanceState != null) {
            // The saved index is restored here and shown later by onStart, which shows trackIndex
            // whenever it is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    // A missing extra yields -1, which showTrack leaves unshown.
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    playlist = getManagerPlaylist();
                    showTrack(newTrackIndex);
                }
            }
        }

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Routes the volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects colours derived from the toolbar theme until onToolbarSwatchReady supplies
        // swatch colours.
        applyColors(-1);

    }
    /**
     * Loads the playlist if none is set, shows the saved track or the one named by the intent,
     * reads the preferred play mode, binds both services, registers the receivers and finally
     * resyncs the player display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = getManagerPlaylist();
            playlist = getManagerPlaylist();
        }

        Intent intent;

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {

                intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed without calling
        // startService; the START action and player type travel only in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev459376.app648814.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers live only between onStart and onStop, so broadcasts sent while the screen is
        // stopped are missed; the syncPlayerState call at the end of onStart covers that gap for
        // the player.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev459376.app648814.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        syncPlayerState();
    }

    /**
     * Saves the cache first, while the cache service may still be bound, then unbinds both
     * services, unregisters the receivers and drops cached views; without a bound cache service
     * the save is requested through a SAVE_CACHE intent.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheService != null) {
            cacheService.saveCache(getCacheFileName());
        }
        else {
            Intent intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev459376.app648814.extra.FILENAME", getCacheFileName());
            startService(intent);
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;

        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so lookups after the next onStart fetch the views again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the episode menu and keeps references to the goto, download, cancel and delete
     * items so the update methods can change their visibility later; the share item is shown as an
     * action only when showShareItem is set and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        }
        else
            menu.removeItem(R.id.share);

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Runs the chosen options item. Download and delete use the cache service directly when bound
     * and an intent otherwise; stop and rewind act only when this playlist is the service's list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        Intent intent = null;
        switch (item.getItemId()) {

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            } break;
            // Builds "title (artist, album, date) uri" from whatever parts are present; for
            // example title Ep 1 with artist A, no album and a parseable date gives Ep 1 (A,
            // formatted date) followed by the URI. Without a playlist, the activity title is
            // shared instead.
            case R.id.share: {
                String title = getTitle().toString();
                String shareText = "";
                if (playlist != null) {

                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        String trackTitle = currentAudioItem.title;
                        String audioItemArtist = currentAudioItem.artist;
                        String audioItemAlbum = currentAudioItem.album;
                        String audioItemDate = currentAudioItem.date;

                        boolean hasArtist = audioItemArtist != null &&
                                audioItemArtist.length() > 0;
                        boolean hasAlbum = audioItemAlbum != null &&
                                audioItemAlbum.length() > 0;
                        boolean hasDate = audioItemDate != null &&
                                audioItemDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText = trackTitle + " (";
                            if (hasArtist) {
                                shareText += audioItemArtist;
                                if (hasAlbum) {
                                    shareText += ", " + audioItemAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(audioItemDate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += audioItemAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(audioItemDate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(audioItemDate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        } else {
                            shareText = trackTitle;
                        }
                        shareText = shareText + " " + currentAudioItem.uri;
                    }
                } else {
                    shareText = title;
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sharingIntent);
            } break;

            case R.id.stop: {

                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev459376.app648814.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            } break;

            case R.id.download: {

                if (cacheService != null) {
                    cacheService.downloadItem(getCurrentFileUrl(), false, false);
                }
                else {
                    intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
                    startService(intent);
                }
            } break;

            case R.id.cancel_download: {

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
            } break;

            case R.id.goto_current_track: {

                if (playlist != null) {
                    // This local shadows the field; showTrack then sets the field to the
                    // playlist's current index.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;

            // Same as the context menu's rewind: the service and saved progress go to 0, and the
            // bar resets only for the shown track.
            case R.id.rewind: {

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setItemProgress(currentAudioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            } break;

            case R.id.delete: {

                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev459376.app648814.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
            } break;

            default:
                found = super.onOptionsItemSelected(item);
        }

        return found;
    }

    /**
     * Recomputes visibility every time the menu is prepared. Goto shows when the service holds
     * this list, it has a current index and that index differs from the shown one; download,
     * cancel and delete follow the same streaming and cache rules as updateDownloadMenus, with
     * cancel shown for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() != -1
                        && playlist.getCurrentIndex() != trackIndex;
                gotoTrackItem.setVisible(visible);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // All download-related items are hidden while downloads are disabled, the cache is unbound
        // or there is no playlist.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFileUrl = getCurrentFileUrl();


            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean isStreaming = currentAudioItem != null &&
                    currentAudioItem.isRemote() && !cacheService.hasFile(currentFileUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(isStreaming && canDownload(currentFileUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreaming && isQueued(currentFileUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasFile(getCurrentFileUrl()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, refreshes the playlist
     * only when the manager returns one, and shows the new track only for an index other than -1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist managerPlaylist = getManagerPlaylist();
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged; the text colour is passed to applyColors,
     * where -1 again means theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Read back in onCreate under the same key.
        savedState.putInt("Track", trackIndex);
    }

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED".equals(intentAction)) {

                String playbackStateString
                        = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.STATE");
                // Only a type 2 player whose item matches the playlist's current item at the shown
                // index updates this screen; for any other broadcast the shown track is treated as
                // not playing. The STATE extra must name a PlaybackState constant for valueOf to
                // succeed.
                int playerType = intent.getIntExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 0);
                AudioItem currentTrack = (AudioItem) intent.getParcelableExtra("com.mivorio.dev459376.app648814.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentTrack != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentTrack.isSameItem(playlist.getCurrentItem())) {
                    updatePlaybackState(PlaybackState.valueOf(playbackStateString));

                    // Playing can change which track is current, so the goto item is re-evaluated.
                    if (PlaybackState.valueOf(playbackStateString) == PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();

                }
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String fileUri
                        = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILE");
                // Positions for other files are ignored; a matching one moves the bar and is saved
                // as cache progress.
                if (isCurrentFile(fileUri)) {
                    final int position = intent.getIntExtra("com.mivorio.dev459376.app648814.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));

                    }
                    if (cacheService != null) {
                        cacheService.setItemProgress(fileUri, position);

                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // The now-playing text is not shown on this screen.
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // The local index shadows the field; a new index makes the screen follow the
                // player, and showTrack ignores indexes outside the playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast24480_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev459376.app648814.broadcast.ERROR".equals(intentAction)) {
                if (audioService != null) {
                    setStatusFromState(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. LOADED is filtered by cache file name; every other action acts
     * only when its URI extra equals the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
                // Cache loads for other podcasts' files do not touch this screen.
                if (filename != null && filename.equals(getCacheFileName())) {
                    updateDownloadMenus();


                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateDownloadMenus();


                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {

                        hideDownloadProgress();

                        updateDownloadMenus();

                        // With AUTOPLAY, the finished download is played at the shown index; the
                        // status is stored as PLAYING before the PLAY intent is sent.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
                        if (autoPlay) {

                            Intent playIntent = new Intent("com.mivorio.dev459376.app648814.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            setStatusFromState(CacheStatus.PLAYING);
                            savePlaybackStatus(fromUri, CacheStatus.PLAYING);
                            playIntent.putExtra("com.mivorio.dev459376.app648814.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app648814.extra.PLAYER_TYPE", 2);
                            startAndBindService(playIntent);
                        }
                        else {
                            setStatusFromState(CacheStatus.DOWNLOADED);
                            savePlaybackStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {

                        // Shows the deleted text, then after 4500 ms replaces it with PLAYING or
                        // PAUSED from the player, or with the cache state, and refreshes the
                        // menus.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {

                                            setStatusFromState(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {

                                            setStatusFromState(CacheStatus.PAUSED);
                                        }
                                        else {
                                            if (cacheService != null) {

                                                setStatusFromState(cacheService.getItemState(getCurrentFileUrl()));
                                            }
                                        }
                                    }
                                    else {
                                        if (cacheService != null) {

                                            setStatusFromState(cacheService.getItemState(getCurrentFileUrl()));
                                        }
                                    }

                                    updateDownloadMenus();


                                }
                            }
                            , 4500L);
                        }

                        Toast.makeText(Podcast24480_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {

                        setStatusFromState(CacheStatus.CANCELLED);
                        updateDownloadMenus();


                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {

                        String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {

                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {

                            setStatusFromState(CacheStatus.ERROR);
                        }

                        updateDownloadMenus();


                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra rather than FROM_URI, and STATUS
                // must name a CacheStatus constant.
                String fileUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.STATUS");
                        if (status != null) {
                            setStatusFromState(CacheStatus.valueOf(status));
                            updateDownloadMenus();


                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown file: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev459376.app648814.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev459376.app648814.extra.TOTAL_BYTES", 0L);
                        // With a known total, the status shows both sizes and the bar fills
                        // proportionally, for example 512000 of 1024000 bytes fills half; with a
                        // total of 0 only the bytes so far are shown and the bar is left as it
                        // was.
                        if (totalBytes > 0) {

                            setStatusText(FormatUtils.formatBytesRange(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            showDownloadProgress(FormatUtils.toIntExact(progressBytes), FormatUtils.toIntExact(totalBytes));
                        } else {

                            setStatusText(FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenus();


                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {

                        setStatusFromState(CacheStatus.CANCELLED);

                        // Cancel and error both hide the bar, since no further progress broadcasts
                        // are expected for that file.
                        hideDownloadProgress();

                        updateDownloadMenus();


                    }
                }
            }
            else if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {

                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {

                            setStatusFromState(CacheStatus.ERROR);
                        }

                        hideDownloadProgress();

                        updateDownloadMenus();


                    }
                }
            }
        }
    }
}
