/*
 * Runnable that closes DIALOG_GETTING_INFO and shows DIALOG_TRACK_INFO for one AudioItem. After
 * the activity's track info is reset, the title and URI come from the item and artist, album, year
 * and the Shoutcast field are blanked. The text is then built and showingTrackInfo is set.
 */
package com.mivorio.dev459376.app648814;

final class Podcast24479_ItemTrackInfo implements Runnable
{
	final Podcast24479 activity;
	final AudioItem item;

	Podcast24479_ItemTrackInfo(Podcast24479 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Podcast24479.DIALOG_GETTING_INFO);
		Podcast24479.resetTrackInfo(activity);
		Podcast24479.updateTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUri = item.uri;
		Podcast24479.initTrackInfoText(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Podcast24479.DIALOG_TRACK_INFO);
	}
}
