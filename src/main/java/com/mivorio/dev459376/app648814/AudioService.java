/*
 * Commands arrive as intents in onStartCommand, while bound screens reach the service object
 * through WeakBinder to hand over the playlist, switch podcast mode and seek. Each play saves the
 * old item's position, releases the old MediaPlayback, builds a new one on a complete cached copy,
 * a bundled asset or the uri, and prepares it asynchronously; onPrepared then seeks and starts.
 * Every state change goes through setPlaybackState, which mirrors it into the playlist and
 * broadcasts it, and a main-thread ticker broadcasts the position each second while playing. The
 * cache service is bound in onCreate and stays null until it connects; saveProgress does nothing
 * until then.
 */
package com.mivorio.dev459376.app648814;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev459376.app648814.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Plays the items of the playlist handed over by setPlaylist, one at a time, driven by the
 * P.audio.action.* intents, and reports its state in P.broadcast.* broadcasts. In podcast mode
 * (setUseCache) it plays cached copies, keeps each item's state and position in
 * AudioCacheService and moves on at the end of a track as the repeat mode says.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    private static final String PREFIX = "com.mivorio.dev459376.app648814.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000L;
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Taken from PLAYER_TYPE on bind and on each play intent, kept when the extra is absent, and
     * echoed in every STATE_CHANGED.
     */
    int playerType;
    /** Index of the current item in the service playlist, -1 for none or a URL. */
    int currentIndex = -1;
    PlaybackState state = PlaybackState.Stopped;
    /**
     * The focus the service believes it holds; Focused stops requestAudioFocus from asking again,
     * and NoFocusCanDuck makes startPlayer use the low volume.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null whenever nothing is loaded; releasePlayer clears it.
     */
    MediaPlayback player;

    private Playlist playlist;
    private boolean useCache;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * AudioItem.empty() after a URL play, so the title is empty and getCurrentTitle falls back to
     * the uri.
     */
    private AudioItem currentItem = AudioItem.empty();
    /**
     * Empty until the first play; saveProgress skips an empty uri.
     */
    private String currentUri = "";
    /**
     * Set only when the source is neither a cached copy nor an asset and counts as remote;
     * releasePlayer clears both flags before each new source.
     */
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * The position onPrepared seeks to; -1 means none, in which case the cached position is used
     * instead.
     */
    private int pendingSeek = -1;
    /**
     * True only while playback is paused by a full or transient focus loss; a user pause, a resume
     * or a stop clears it.
     */
    private boolean resumeOnFocusGain;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Sends the position once a second while playing.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once playback leaves Playing or the player is released,
            // because it reschedules only inside this check.
            if (state == PlaybackState.Playing && player != null) {
                int position = player.getCurrentPosition();
                broadcastPosition(position);
                onPlaybackUpdate(currentUri, position);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a WeakBinder holding the cache service itself, so its methods are
            // called directly.
            cacheService = (AudioCacheService) ((WeakBinder<?>) service).reference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onTrackEnd();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and advance the playlist.
            onPlaybackError("MediaPlayer error " + what + " (" + extra + ")");
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        // cacheBound records whether binding succeeded, so onDestroy unbinds only a binding that
        // exists.
        cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping comes before unbinding, so the final position can still be written to the
        // cache.
        if (state != PlaybackState.Stopped || player != null) {
            processStopRequest();
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new WeakBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions are ignored; NEXT and SKIP do the same thing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(true);
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_NEXT.equals(action) || ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_PREVIOUS.equals(action)) {
                processPreviousRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    // ---- What the screens call ----

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Podcast mode: cached copies, state and position kept in AudioCacheService, advance at the
     * end of a track.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    public String getTrackName() {
        return hasCurrentTrack() ? getCurrentTitle() : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the shuffle mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Ignored without a playlist; onTrackEnd reads repeatMode at the end of each track in podcast
     * mode.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingCachedFile() {
        return player != null && playingCachedFile;
    }

    /**
     * Seeks when the player can; while it is still preparing, playback starts there instead.
     */
    public void seekTo(int ms) {
        if (player == null) {
            return;
        }
        // A player that can seek moves at once, and the position is stored without a status. A
        // player that cannot seek yet keeps the seek for onPrepared while preparing; any other
        // seek is dropped.
        if (player.supports(MediaPlayback.Operation.SEEK_TO)) {
            player.seekTo(ms);
            saveProgress(ms, null);
            broadcastPosition(ms);
        } else if (state == PlaybackState.Preparing) {
            pendingSeek = ms;
        }
    }

    // ---- Hooks and steps (SoundboardService overrides or calls these) ----

    /** Audio-focus hint for a fresh play. */
    int getPlayMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** Audio-focus hint for a resume. */
    int getPauseMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** Runs before playback starts: takes audio focus. */
    void resetPlaybackState() {
        requestAudioFocus(getPlayMode());
    }

    protected void onPlaybackUpdate(String url, long timeMs) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onTrackEnded() {
    }

    protected void onTrackChanged(String artist) {
    }

    /**
     * TRACK_INDEX picks the playlist item (-1: the current one, else the first). The item already
     * loaded resumes if paused; any other item is loaded and played.
     */
    void handlePlayIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Without a non-empty playlist, the current item and uri are played again, which covers a
        // URL that was played alone.
        int index = currentIndex;
        AudioItem item = currentItem;
        String uri = currentUri;
        if (playlist != null && playlist.size() > 0) {
            index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Example: with three items, TRACK_INDEX 5 is invalid, so the playlist's current index
            // 1 is used; if that were invalid too, index 0 would play.
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex())
                        ? playlist.getCurrentIndex() : 0;
            }
            item = playlist.getItem(index);
            uri = item.uri;
        }
        // Nothing to play: there is no playlist and nothing was loaded before, or the item's uri
        // is empty.
        if (uri == null || uri.length() == 0) {
            return;
        }
        // The loaded uri is not reloaded: a seek is applied, a paused item resumes, and a playing
        // or preparing item carries on.
        if (state != PlaybackState.Stopped && uri.equals(currentUri)) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                resumePlayer();
            }
            return;
        }
        play(item, uri, index, seek);
    }

    /**
     * Seeks to SEEK_TO, else to the position stored in the cache, then starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // pendingSeek wins; otherwise podcast mode asks the cache for the stored position. Only a
        // value above 0 seeks, so ONE_TRACK's seek of 0 and a missing position both start at the
        // beginning.
        int seek = pendingSeek;
        if (seek < 0 && useCache && cacheService != null) {
            seek = cacheService.getItemProgress(currentUri);
        }
        if (seek > 0 && player.supports(MediaPlayback.Operation.SEEK_TO)) {
            player.seekTo(seek);
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle()
                + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Sets the state, mirrors it into the playlist and sends STATE_CHANGED. */
    void setPlaybackState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so code that holds the playlist can read the state without the service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Carries the item itself, so after a URL play receivers get the empty placeholder.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /** Shows the text in the foreground notification. */
    void updateNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists adds no second one, so this can run on every
            // update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // startForeground with the same id replaces the notification shown, so the text updates
        // and the service stays in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** The current item's title, else its uri. */
    String getCurrentTitle() {
        String title = currentItem.title;
        return title != null && title.length() > 0 ? title : currentUri;
    }

    /** Starts the prepared player and the position updates. */
    void startPlayer() {
        // A start during a duckable loss stays at the low volume.
        player.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1f);
        player.start();
        // Position -1 stores only the status: STREAMING for a remote source, PLAYING otherwise.
        saveProgress(-1, streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
        // Removing first keeps a single ticker chain when startPlayer runs again on resume.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    /**
     * @param userRequest false when audio focus was lost: playback resumes when it comes back
     */
    void processPauseRequest(boolean userRequest) {
        // Only a playing item pauses; Preparing, Paused and Stopped are left as they are.
        if (state == PlaybackState.Playing && player != null) {
            resumeOnFocusGain = !userRequest;
            handler.removeCallbacks(positionTicker);
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // Read after pause, so the stored position is where playback stopped.
            saveProgress(player.getCurrentPosition(), CacheStatus.PAUSED);
            onPlaybackPaused();
        }
    }

    void processSkipRequest() {
        if (playlist != null && playlist.size() > 0) {
            // Points the playlist cursor back at the playing item first, so moving on starts from
            // what is heard: cursor 0 while item 2 plays is reset to 2 before moveNext.
            if (playlist.getCurrentIndex() != currentIndex && playlist.isValidIndex(currentIndex)) {
                playlist.setCurrentIndex(currentIndex);
            }
            // An invalid index from moveNext makes playIndex stop playback.
            playIndex(playlist.moveNext(Playlist.MoveCause.MANUAL), -1);
        }
    }

    private void processPreviousRequest() {
        if (playlist != null && playlist.size() > 0) {
            if (playlist.getCurrentIndex() != currentIndex && playlist.isValidIndex(currentIndex)) {
                playlist.setCurrentIndex(currentIndex);
            }
            playIndex(playlist.movePrevious(), -1);
        }
    }

    /**
     * Stores the position, releases the player and audio focus and leaves the foreground.
     */
    void processStopRequest() {
        if (state != PlaybackState.Stopped) {
            // Saved before releasePlayer, because getCurrentPosition returns -1 once the player is
            // gone, and then only the status would be stored.
            saveProgress(getCurrentPosition(), CacheStatus.STOPPED);
        }
        releasePlayer();
        resumeOnFocusGain = false;
        setPlaybackState(PlaybackState.Stopped);
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocusNoDuck;
        // true also removes the playback notification.
        stopForeground(true);
        onPlaybackStopped();
    }

    void processRewindRequest() {
        // Follows the rules of seekTo: ignored when nothing is loaded.
        seekTo(0);
    }

    /** Plays the intent's data URI alone. */
    void processUrlRequest(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // Index -1 leaves the playlist cursor untouched and sends no TRACK_CHANGED; streaming
            // is then judged by an "http" prefix, which also matches https.
            play(AudioItem.empty(), data.toString(), -1, -1);
        }
    }

    void processPauseIfPlayingRequest() {
        if (state == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (state == PlaybackState.Paused) {
            resumePlayer();
        }
    }

    // ---- Audio focus (from AudioFocusHelper) ----

    void onAudioFocusGained() {
        // Full volume comes back on any gain, but playback resumes only when a focus loss paused
        // it.
        audioFocus = AudioFocus.Focused;
        if (player != null) {
            player.setVolume(1f);
        }
        if (resumeOnFocusGain && state == PlaybackState.Paused) {
            resumePlayer();
        }
        resumeOnFocusGain = false;
    }

    void onAudioFocusLost(boolean canDuck) {
        if (canDuck) {
            audioFocus = AudioFocus.NoFocusCanDuck;
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            audioFocus = AudioFocus.NoFocusNoDuck;
            // userRequest false marks the pause as caused by focus, so a later gain resumes it.
            processPauseRequest(false);
        }
    }

    // ---- Internals ----

    private void requestAudioFocus(int durationHint) {
        // A denied request leaves the focus state as it was, and the callers start playback
        // anyway.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(durationHint)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    private void resumePlayer() {
        // Cleared so a later focus gain does not start playback a second time.
        resumeOnFocusGain = false;
        requestAudioFocus(getPauseMode());
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle()
                + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
        onPlaybackResumed();
    }

    private void playIndex(int index, int seek) {
        // An index outside the playlist, such as an invalid result from moveNext, stops playback.
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            play(item, item.uri, index, seek);
        } else {
            processStopRequest();
        }
    }

    /**
     * Loads the item (index -1: a URL outside the playlist) and prepares it; onPrepared starts it.
     * A complete cached copy wins over the item's own source.
     */
    private void play(AudioItem item, String uri, int index, int seek) {
        // The outgoing item's position is saved under the old currentUri, so this must run before
        // currentUri is replaced.
        if (state != PlaybackState.Stopped) {
            saveProgress(getCurrentPosition(), CacheStatus.STOPPED);
        }
        releasePlayer();
        // Computed before the current index and uri are overwritten; playing the same item again
        // sends no change broadcasts.
        boolean changed = index != currentIndex || !uri.equals(currentUri);
        if (playlist != null && index >= 0) {
            playlist.setCurrentIndex(index);
        }
        currentIndex = index;
        currentItem = item;
        currentUri = uri;
        pendingSeek = seek;
        // TRACK_CHANGED is sent only for playlist items; NOW_PLAYING_TEXT_CHANGED and
        // onTrackChanged follow any change.
        if (changed) {
            if (index >= 0) {
                Intent trackIntent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
                trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
                broadcast(trackIntent);
            }
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
            onTrackChanged(item.artist);
        }
        resetPlaybackState();

        boolean inPlaylist = index >= 0;
        // Only a playlist item of type LIVE_STREAM is treated as live; a URL play never is.
        player = new MediaPlayback(this, inPlaylist && item.type.isLiveStream());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            // A cached copy counts only when the cache marks it complete and gives a non-empty
            // path.
            String cachedPath = useCache && cacheService != null && cacheService.hasFile(uri)
                    ? cacheService.getItemPath(uri) : null;
            if (cachedPath != null && cachedPath.length() > 0) {
                player.setDataSource(cachedPath);
                playingCachedFile = true;
            } else if (inPlaylist && item.isAsset()) {
                // Assets sit under the playlist folder: folder "sounds" and uri "bell.mp3" open
                // "sounds/bell.mp3"; the descriptor is closed once setDataSource has taken it.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(uri);
                streaming = inPlaylist ? item.isRemote() : uri.startsWith("http");
            }
            // While the state is Preparing, handlePlayIntent treats the same uri as loaded and
            // seekTo can keep a pending seek.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A null message falls back to toString, so the ERROR text is never blank.
            onPlaybackError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * ONE_TRACK plays the track again, otherwise the playlist moves on (ALL_TRACKS wraps); after
     * the last track, or outside podcast mode, playback stops.
     */
    private void onTrackEnd() {
        // The finished item is stored at position 0 and STOPPED, so it starts from the beginning
        // next time.
        onTrackEnded();
        releasePlayer();
        saveProgress(0, CacheStatus.STOPPED);
        // Only podcast mode with a playlist item moves on; everything else, including a URL play,
        // stops.
        if (useCache && playlist != null && playlist.isValidIndex(currentIndex)) {
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                playIndex(currentIndex, 0);
            } else {
                if (playlist.getCurrentIndex() != currentIndex) {
                    playlist.setCurrentIndex(currentIndex);
                }
                // The cursor is first pointed at the finished item, as in processSkipRequest, so
                // TRACK_ENDED moves on from that item.
                playIndex(playlist.moveNext(Playlist.MoveCause.TRACK_ENDED), -1);
            }
        } else {
            processStopRequest();
        }
    }

    /** Stops and sends ERROR with ERROR_MESSAGE. */
    private void onPlaybackError(String detail) {
        // Stopped first, so ERROR arrives after STATE_CHANGED Stopped.
        processStopRequest();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_message, detail));
        broadcast(intent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset here so each new source sets them afresh.
        streaming = false;
        playingCachedFile = false;
    }

    /**
     * In podcast mode, stores the current item's position (when ≥ 0) and state (when not null).
     */
    private void saveProgress(int position, CacheStatus status) {
        // Skipped outside podcast mode, before the cache service connects and when no uri is
        // loaded. Example: (-1, PLAYING) stores only the state, and (1200, null) only the
        // position.
        if (!useCache || cacheService == null || currentUri.length() == 0) {
            return;
        }
        if (position >= 0 && status != null) {
            cacheService.setItemProgressState(currentUri, position, status);
        } else if (position >= 0) {
            cacheService.setItemProgress(currentUri, position);
        } else if (status != null) {
            cacheService.setItemState(currentUri, status);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // FILE carries the uri, so receivers can match the position to their item.
        intent.putExtra(PREFIX + "extra.FILE", currentUri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from the service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
