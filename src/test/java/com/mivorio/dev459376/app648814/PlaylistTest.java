/*
 * Checks Playlist through its public methods: building it from four parallel resource arrays, the
 * current index and lookups, comparison by source, and stepping with moveNext and movePrevious
 * under each repeat mode. A playlist is built either by the resource path, through a context whose
 * Resources hand back fake string arrays, or by the list helper, which passes arrays straight to
 * withArrays. Each test builds its own playlist, so no state carries from one test to the next.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist as the list screens build and walk it: the fixed list from the resource arrays,
 * the current index, lookups, next and previous, and the comparison of two playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Source id in "name/rest" form. The first test expects sourceName to be the part before the
     * slash and folder to be the whole string.
     */
    private static final String ID = "Podcast24480/podcast_playlist_648814_459376_24480";

    @Test
    public void aFixedListIsBuiltFromTheResourceArraysInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        // The other screen's real type and file arrays count as expandable, unlike the fixed
        // arrays built below.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast24479_track_types, R.array.Podcast24479_track_files));

        // Arrays 1-4 (files, titles, descriptions, types) of a screen whose tracks are fixed
        String[][] arrays = {{"intro.mp3", "/sdcard/talk.mp3", "http://a.com/live", "http://a.com/e.mp3"},
                {"Intro", "Talk", "Live", "Episode"}, {"I", "T", "L", "E"},
                {"ASSET", "LOCAL_FILE", "LIVE_STREAM", "REMOTE_FILE"}};
        // Serves string arrays by id, so ids 1 to 4 map to arrays[0] to arrays[3]; id 4, for
        // example, returns the types row. Any other id would index out of bounds, so only ids 1 to
        // 4 may be asked for.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // Wraps the application so that Playlist reads the fake arrays through getResources, while
        // every other call goes to the real app.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Types id 4 and files id 1 give the fixed set of ASSET, LOCAL_FILE, LIVE_STREAM and
        // REMOTE_FILE, which is not expandable, so a screen takes its fixed path.
        assertFalse(Playlist.isExpandable(context, 4, 1));

        // As the screen's onCreate does on its fixed path
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = ID;
        // The arguments are files, titles, descriptions and types, in that order, matching rows 0
        // to 3 of arrays.
        Playlist playlist = builder.fromResources(context, 1, 2, 3, 4).build();

        assertEquals(4, playlist.size());
        // Position i is checked against column i of all four rows, so the builder must keep the
        // order of the arrays.
        for (int i = 0; i < 4; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(arrays[0][i], item.uri);
            assertEquals(arrays[1][i], item.title);
            assertEquals(arrays[2][i], item.description);
            assertEquals(AudioItem.Type.valueOf(arrays[3][i]), item.type);
        }
        // AudioService opens an asset as folder + "/" + uri
        assertEquals(ID, playlist.folder);
        assertEquals("Podcast24480", playlist.sourceName);
        // A freshly built playlist has no current item, and reports this as -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void theCurrentIndexLookupsAndComparisonsFollowTheList() {
        Playlist playlist = list(ID, "a", "b", "c");
        // While the index is still -1, getCurrentItem returns null.
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentIndex(1);
        assertEquals("b", playlist.getCurrentItem().uri);
        // Indices outside 0..size-1 on either side give null instead of throwing.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getUri(3));
        assertEquals("c", playlist.getUri(2));

        // indexOfUri matches by uri; an unknown or null uri gives -1.
        assertEquals(2, playlist.indexOfUri("c"));
        assertEquals(-1, playlist.indexOfUri("d"));
        assertEquals(-1, playlist.indexOfUri(null));
        AudioItem same = new AudioItem();
        same.uri = "c";
        // indexOf matches by uri, not by identity: a new AudioItem whose uri is "c" is found at 2.
        assertEquals(2, playlist.indexOf(same));
        assertEquals(-1, playlist.indexOf(null));

        // Screens compare lists by their source, whatever the instance or its episodes
        Playlist reloaded = list(ID, "c");
        // isSameList looks only at the source id, so a reload holding just one episode still
        // matches, even though it is a different object.
        assertTrue(playlist.isSameList(reloaded));
        assertFalse(playlist.isSameObject(reloaded));
        assertFalse(playlist.isSameList(list("Podcast24479/podcast_playlist_648814_459376_24479", "a", "b", "c")));
        assertFalse(playlist.isSameList(null));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list(ID, "a", "b", "c");
        // Manual moves wrap in every mode. Starting at index 2 of 3, next gives 0, previous from 0
        // gives 2, previous again gives 1, and next gives 2.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            // Skip and previous (buttons) step and wrap in every mode
            playlist.setCurrentIndex(2);
            assertEquals(mode.name(), 0, playlist.moveNext(Playlist.MoveCause.MANUAL));
            assertEquals(2, playlist.movePrevious());
            assertEquals(1, playlist.movePrevious());
            assertEquals(2, playlist.moveNext(Playlist.MoveCause.MANUAL));
        }
        // At the end of a track
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        // With OFF, a track end steps from 1 to 2; a second track end runs past the end, returns
        // -1 and clears the current item.
        assertEquals(2, playlist.moveNext(Playlist.MoveCause.TRACK_ENDED));
        assertEquals(-1, playlist.moveNext(Playlist.MoveCause.TRACK_ENDED));
        assertNull(playlist.getCurrentItem());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, playlist.moveNext(Playlist.MoveCause.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK stays on index 0 when the track ends.
        assertEquals(0, playlist.moveNext(Playlist.MoveCause.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    /**
     * Builds a REMOTE_FILE playlist under the given id with a fixed name; each uri also serves as
     * its title and description.
     */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "REMOTE_FILE");
        return new Playlist.PlaylistBuilder(id, "List").withArrays(uris, uris, uris, types).build();
    }
}
