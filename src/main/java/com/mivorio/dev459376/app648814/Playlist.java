/*
 * Holds an ordered list of audio items with a current index and repeat and shuffle modes, plus the
 * two ways to obtain one. PlaylistBuilder collects items either straight from resource string
 * arrays or by downloading RSS feeds through HttpDownloader and turning each enclosure into a
 * remote item. build() then copies those items into a new Playlist stamped with the build time.
 * PlaylistLoader saves a playlist as one JSON object in app-private storage and reads it back in
 * two steps, open() then read(), carrying the build time across.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one list screen with its current index and modes. Shared by reference between the
 * screens, the playlist managers and AudioService. Built by PlaylistBuilder (from the resource
 * arrays or by expanding podcast feeds) or read back by PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    public enum MoveCause { MANUAL, TRACK_ENDED }

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The list source, e.g. "Podcast24480/podcast_playlist_648814_459376_24480". */
    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String category;
    public String url;
    /** The asset folder of ASSET items. */
    public String folder;
    /** The episode screen class, may be null. */
    public String sourceClassName;
    /** The first path segment of id (never null or empty). */
    public String sourceName;

    /**
     * Fixed at construction: build() hands in its own copy, so entries added to the builder later
     * never reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: setCurrentIndex and the move methods only ever store one of
     * these, and the list never changes size.
     */
    private int currentIndex = -1;
    /** When the playlist was built; kept through saves, read by the managers' age check. */
    private long buildTime;

    private Playlist(List<AudioItem> items, long buildTime) {
        this.items = items;
        this.buildTime = buildTime;
    }

    /**
     * Also resets folder to id, so a caller that keeps a different folder must set it after this
     * call, as read() does.
     */
    private void setId(String id) {
        this.id = id;
        this.folder = id;
        String source = "";
        if (id != null) {
            // Empty segments are skipped. Example:
            // "Podcast24480/podcast_playlist_648814_459376_24480" gives "Podcast24480", and "/a/b"
            // gives "a".
            for (String segment : id.split("/")) {
                if (segment.length() > 0) {
                    source = segment;
                    break;
                }
            }
        }
        // A null, empty or all-slash id falls back to "Playlist", so sourceName is never empty.
        this.sourceName = source.length() > 0 ? source : "Playlist";
    }

    public int size() {
        return items.size();
    }

    /** null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** null when there is no current item. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** null for an invalid index. */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index sets none (-1). */
    public void setCurrentIndex(int index) {
        // Example with 3 items: 5 and -2 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** The same list source (same non-null id), whatever the instance or its episodes. */
    public boolean isSameList(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /** The index of the item with the same uri, -1 otherwise. */
    public int indexOf(AudioItem item) {
        // Returns the first match, so with duplicate uris the later copies are never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 for null, "" or a uri not in the list. */
    public int indexOfUri(String uri) {
        if (uri == null || uri.length() == 0) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back, wrapping from the first item to the last; returns the current index. */
    public int movePrevious() {
        final int count = items.size();
        // Example with 4 items: index 2 gives 1, 0 gives 3, and -1 (no current item) also gives 3.
        currentIndex = count == 0 ? -1 : (currentIndex <= 0 ? count - 1 : currentIndex - 1);
        return currentIndex;
    }

    /**
     * MANUAL steps on and wraps. TRACK_ENDED follows repeatMode: ONE_TRACK stays, ALL_TRACKS
     * wraps, OFF ends after the last item (-1). Returns the current index.
     */
    public int moveNext(MoveCause cause) {
        final int count = items.size();
        if (count == 0) {
            // An empty list has no current item, whatever the cause.
            currentIndex = -1;
        } else if (cause == MoveCause.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // stays
        } else if (cause == MoveCause.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
            // Example with 3 items: 0 gives 1, 2 gives -1 so playback ends, and -1 starts at 0.
            currentIndex = currentIndex + 1 < count ? currentIndex + 1 : -1;
        } else {
            // MANUAL, ALL_TRACKS, and ONE_TRACK without a current item all land here; shuffleMode
            // is not consulted. Example with 3 items: 2 wraps to 0, and -1 gives 0.
            currentIndex = (currentIndex + 1) % count;
        }
        return currentIndex;
    }

    /** Any entry of the types array is FEED (the playlist is built by expanding feeds). */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Type names are compared trimmed and case-insensitively, so " feed " counts.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.Type.FEED.name().equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to bring in line: the lists keep no derived state. */
    public static void syncState() {
    }

    /**
     * Builds a playlist from the resource arrays (fromResources) or by expanding the podcast feeds
     * named in them (withArrays, on a worker thread; cancel() comes from the main thread).
     */
    public static class PlaylistBuilder {
        /**
         * Matched with contains(), so any namespace URI that includes this text counts as iTunes,
         * whatever scheme or prefix surrounds it.
         */
        private static final String ITUNES_NAMESPACE = "itunes.com/dtds/podcast";
        /**
         * Prefers RSS and XML but accepts any type at a lower weight, so feeds served with a
         * generic type still arrive.
         */
        private static final String FEED_ACCEPT = "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.8";

        /** The playlist id and asset folder. */
        public String playlistId;
        public PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The episode screen class, may be null. */
        public String activityClassName;
        public String description;
        public String imageUrl;
        public String category;
        public String url;

        /**
         * Comes from the second constructor, or else from the first feed whose channel title is
         * non-empty.
         */
        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by addEntries; when true, build() returns null.
         */
        private boolean failed;
        /**
         * These flags and the connection field are volatile because cancel() and the is-methods
         * run on a different thread from withArrays.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean stopping;
        /**
         * The feed connection in flight, kept so cancel() can disconnect it from the other thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves every field at its default, so playlistId stays null until assigned, and name can
         * only come from a feed's channel title.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** One item per entry of the four arrays, in order; no network. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            // expand is false, so FEED entries become single items here too, and failed ends up
            // false unless cancel() came first.
            return addEntries(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types), false);
        }

        /**
         * Expands every FEED entry into its episodes (other entries give one item each). A feed
         * that fails is skipped; when all fail, or on cancel, build() gives null.
         */
        public PlaylistBuilder withArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running stays raised for the whole call; the finally clears both flags even when
            // addEntries throws, e.g. for an unknown type name.
            running = true;
            try {
                return addEntries(files, titles, descriptions, types, true);
            } finally {
                running = false;
                stopping = false;
            }
        }

        private PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            int feeds = 0;
            int feedsRead = 0;
            // Bounded by files.length, so titles, descriptions and types need at least as many
            // entries; a cancel stops the loop before the next entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Names are trimmed and upper-cased, so " feed " maps to FEED; an unknown name
                // throws IllegalArgumentException out of the builder.
                final AudioItem.Type type = AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.US));
                if (expand && type == AudioItem.Type.FEED) {
                    feeds++;
                    if (readFeed(files[i])) {
                        feedsRead++;
                    }
                } else {
                    final AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = type;
                    items.add(item);
                }
            }
            // Example: three feeds of which one reads gives false; three that all fail, or any
            // cancel, gives true. A run with no feeds fails only on cancel.
            failed = cancelled || (feeds > 0 && feedsRead == 0);
            return this;
        }

        /** Adds one REMOTE_FILE item per feed item with an enclosure; false when the feed fails. */
        private boolean readFeed(String feedUrl) {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                // Connect timeout is 30 s and read timeout 60 s. A non-2xx answer throws into the
                // catch below, so the feed counts as failed.
                conn = HttpDownloader.openConnection(feedUrl, FEED_ACCEPT, null, 30000, 60000);
                // Published only once connected; a cancel() that came during the connect finds no
                // connection to drop, and the check just below handles it.
                connection = conn;
                if (cancelled) {
                    return false;
                }
                in = conn.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // With namespace processing each tag reports its namespace URI and local name,
                // which the plain and itunes tests below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser work out the feed's charset itself.
                parser.setInput(in, null);
                final List<AudioItem> feedItems = new ArrayList<>();
                String channelTitle = "";
                String channelDescription = "";
                String channelSummary = "";
                String channelLink = "";
                String channelImage = "";
                String channelAuthor = "";
                AudioItem item = null;
                String itemSummary = "";
                String itemAuthor = "";
                boolean inImage = false;
                // A cancel is noticed once per parse event, so the parse ends at the next tag or
                // text.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (cancelled) {
                        return false;
                    }
                    final String namespace = parser.getNamespace();
                    final boolean itunes = namespace != null && namespace.contains(ITUNES_NAMESPACE);
                    // Plain means no namespace, so a namespaced tag with the same local name, such
                    // as itunes:summary, is never taken as the RSS one.
                    final boolean plain = namespace == null || namespace.length() == 0;
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Inside an item every tag is read as item data; the channel branches
                        // below only see tags between items.
                        if (item != null) {
                            if (plain && "enclosure".equals(tag)) {
                                // The enclosure supplies the audio uri; with several enclosures
                                // the last one wins.
                                item.uri = text(parser.getAttributeValue(null, "url"));
                            } else if (plain && "title".equals(tag)) {
                                item.title = text(parser.nextText());
                            } else if (plain && "description".equals(tag)) {
                                item.description = text(parser.nextText());
                            } else if (itunes && "summary".equals(tag)) {
                                // Kept aside and used only when the item has no plain description.
                                itemSummary = text(parser.nextText());
                            } else if (plain && "pubDate".equals(tag)) {
                                item.date = text(parser.nextText());
                            } else if (itunes && "author".equals(tag)) {
                                item.artist = text(parser.nextText());
                            } else if (plain && "author".equals(tag)) {
                                // Plain author is the fallback for itunes:author and is applied at
                                // the item's end.
                                itemAuthor = text(parser.nextText());
                            } else if (itunes && "duration".equals(tag)) {
                                // Example: "1:02:03" gives 3723 seconds.
                                item.duration = parseDuration(parser.nextText());
                            }
                        } else if (plain && "item".equals(tag)) {
                            // A fresh item with the per-item fallbacks reset, so one item's
                            // summary or author never carries into the next.
                            item = new AudioItem();
                            item.type = AudioItem.Type.REMOTE_FILE;
                            itemSummary = "";
                            itemAuthor = "";
                        } else if (inImage) {
                            if (plain && "url".equals(tag) && channelImage.length() == 0) {
                                channelImage = text(parser.nextText());
                            }
                        } else if (plain && "image".equals(tag)) {
                            inImage = true;
                        } else if (itunes && "image".equals(tag) && channelImage.length() == 0) {
                            channelImage = text(parser.getAttributeValue(null, "href"));
                        } else if (plain && "title".equals(tag) && channelTitle.length() == 0) {
                            channelTitle = text(parser.nextText());
                        } else if (plain && "description".equals(tag) && channelDescription.length() == 0) {
                            channelDescription = text(parser.nextText());
                        } else if (itunes && "summary".equals(tag) && channelSummary.length() == 0) {
                            channelSummary = text(parser.nextText());
                        } else if (plain && "link".equals(tag) && channelLink.length() == 0) {
                            channelLink = text(parser.nextText());
                        } else if (itunes && "author".equals(tag) && channelAuthor.length() == 0) {
                            channelAuthor = text(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && plain) {
                        if ("item".equals(tag) && item != null) {
                            // An item whose enclosure gave an empty url is not kept.
                            if (item.uri.length() > 0) {
                                if (item.description.length() == 0) {
                                    item.description = itemSummary;
                                }
                                if (item.artist.length() == 0) {
                                    item.artist = itemAuthor;
                                }
                                feedItems.add(item);
                            }
                            // Cleared so the tags that follow are read as channel fields again.
                            item = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                }
                // Set only after the parse, so items get the channel title even when it follows
                // them in the feed.
                for (AudioItem feedItem : feedItems) {
                    feedItem.album = channelTitle;
                }
                // Items reach the builder only after a whole feed has parsed, so a feed that fails
                // partway adds none.
                items.addAll(feedItems);
                // Values already on the builder win; otherwise the first feed that gives a
                // non-empty value fills each one, and later feeds leave it alone.
                if (isEmpty(name)) {
                    name = channelTitle;
                }
                if (isEmpty(description)) {
                    description = channelDescription.length() > 0 ? channelDescription : channelSummary;
                }
                if (isEmpty(imageUrl)) {
                    imageUrl = channelImage;
                }
                if (isEmpty(category)) {
                    category = channelAuthor;
                }
                if (isEmpty(url)) {
                    url = channelLink;
                }
                return true;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Cleared before closing, so cancel() stops seeing this connection.
                connection = null;
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing more to read
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private static boolean isEmpty(String value) {
            return value == null || value.length() == 0;
        }

        /**
         * Trims the text and maps null, such as a missing attribute, to "", so fields set through
         * here are safe for the length() tests.
         */
        private static String text(String value) {
            return value != null ? value.trim() : "";
        }

        /** itunes:duration as h:mm:ss, mm:ss or s, in seconds (0 when unreadable). */
        static int parseDuration(String value) {
            if (value == null) {
                return 0;
            }
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "2:30" is 2*60+30 = 150, "1:02:03"
                // is 3723, and "95" is 95. A fraction like "12.5" is cut to 12.
                for (String part : value.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist; null only after a failed or cancelled withArrays. */
        public Playlist build() {
            // Only addEntries sets failed, so a builder that was never fed entries still builds,
            // with an empty list.
            if (failed) {
                return null;
            }
            // The copy keeps this playlist apart from later builder additions; the build time is
            // taken here.
            final Playlist playlist = new Playlist(new ArrayList<>(items), System.currentTimeMillis());
            // setId comes first because it also sets folder and sourceName.
            playlist.setId(playlistId);
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.url = url;
            playlist.sourceClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /** Stops a running withArrays (from another thread); its build() then gives null. */
        public void cancel() {
            // Set first so that addEntries and readFeed stop at their next check, even when no
            // connection is open.
            cancelled = true;
            if (running) {
                // stopping marks a cancel that hit a running withArrays; withArrays clears it
                // again when it returns.
                stopping = true;
            }
            // Read into a local once, because readFeed may clear the field between the null check
            // and the disconnect.
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** withArrays is running. */
        public boolean isRunning() {
            return running;
        }

        /** Cancelled while withArrays still runs. */
        public boolean isStopping() {
            return stopping;
        }
    }

    /**
     * Reads (open, then read) or writes a playlist as JSON in app-private storage. The stored
     * time is the build time of the playlist, not the time of the save.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread. */
        public volatile LoadState state = LoadState.IDLE;
        /** The build time of the opened playlist. */
        public long lastModified;

        /**
         * Set only through the second constructor, and write() needs it.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept from open() until read(); read() needs a successful open() first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED sticks: once it is set from the main thread, later steps cannot overwrite it,
         * so isCancelled() stays true.
         */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            setState(LoadState.LOADING);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads from the app's private files; a missing file throws FileNotFoundException,
            // which the IOException catch below handles.
            try (FileInputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is buffered first and decoded as UTF-8, the same charset write()
                // uses.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing buildTime is a JSONException, so such a file counts as unreadable.
                lastModified = json.getLong("buildTime");
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // Wrapped so that callers only deal with IOException.
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            // Reached only after a full parse; the state stays CANCELLED if a cancel came in
            // meanwhile.
            setState(LoadState.DONE);
        }

        /** The playlist opened before. */
        public Playlist read(Context context) throws IOException {
            try {
                final JSONArray itemsJson = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < itemsJson.length(); i++) {
                    final JSONObject itemJson = itemsJson.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    // uri and type are required, because getString throws without them; the other
                    // item fields fall back to optString's and optInt's defaults.
                    item.uri = itemJson.getString("uri");
                    item.title = itemJson.optString("title");
                    item.description = itemJson.optString("description");
                    item.artist = itemJson.optString("artist");
                    item.album = itemJson.optString("album");
                    item.date = itemJson.optString("date");
                    item.duration = itemJson.optInt("duration");
                    // An unknown type name throws IllegalArgumentException, which is caught below.
                    item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                    items.add(item);
                }
                // Keeps the stored build time rather than the load time, so the playlist keeps its
                // original age.
                final Playlist loaded = new Playlist(items, json.getLong("buildTime"));
                loaded.setId(optText(json, "id"));
                loaded.name = optText(json, "name");
                loaded.description = optText(json, "description");
                loaded.imageUrl = optText(json, "imageUrl");
                loaded.category = optText(json, "category");
                loaded.url = optText(json, "url");
                // Set after setId, which would otherwise leave folder equal to id.
                loaded.folder = optText(json, "folder");
                loaded.sourceClassName = optText(json, "sourceClassName");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A stored index beyond the loaded items becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, keeping its build time. */
        public void write(Context context, String filename) throws IOException {
            setState(LoadState.WRITING);
            try {
                final JSONObject out = new JSONObject();
                // The original build time is written, so repeated saves never make the list look
                // newer.
                out.put("buildTime", playlist.buildTime);
                // In org.json, put with a null value removes the key, so null fields are left out
                // and optText reads them back as null.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("category", playlist.category);
                out.put("url", playlist.url);
                out.put("folder", playlist.folder);
                out.put("sourceClassName", playlist.sourceClassName);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                final JSONArray itemsJson = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("date", item.date);
                    itemJson.put("duration", item.duration);
                    // Written by name, so a stored file depends on the enum constant names staying
                    // the same.
                    itemJson.put("type", item.type.name());
                    itemsJson.put(itemJson);
                }
                out.put("items", itemsJson);
                // MODE_PRIVATE replaces any earlier file of the same name rather than appending to
                // it.
                try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Unwritable playlist", e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            setState(LoadState.DONE);
        }

        private static String optText(JSONObject json, String key) {
            // Missing keys and explicit JSON nulls both give null; any other value becomes its
            // string form.
            return json.isNull(key) ? null : json.optString(key);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
