package com.mivorio.dev459376.app648814;

/**
 * The episode screen of Podcast24479: the same screen as Podcast24480_Episode, reading this
 * podcast's playlist, cache file, title and category.
 */
public class Podcast24479_Episode extends Podcast24480_Episode {

    @Override
    protected Playlist getManagerPlaylist() {
        return Podcast24479_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast24479_cache.dat";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast24479_activity_title;
    }

    @Override
    protected String getCategoryClassName() {
        return "com.mivorio.dev459376.app648814.Podcast24479";
    }
}
