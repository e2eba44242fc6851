package com.mivorio.dev459376.app648814;

/**
 * Shows track info built from the item alone. updateTrackInfoState runs right after the reset,
 * before the fields are filled.
 */
final class Podcast24480$17 implements Runnable
{
	final Podcast24480 activity;
	final AudioItem item;

	Podcast24480$17(Podcast24480 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Podcast24480.resetTrackInfo(activity);
		Podcast24480.updateTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUri = item.uri;
		Podcast24480.initTrackInfoText(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
