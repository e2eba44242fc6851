/*
 * Runnable that closes DIALOG_TRACK_INFO_PROGRESS and shows DIALOG_TRACK_INFO for one AudioItem.
 * After the activity's track info is reset, the title and URI come from the item and artist,
 * album, year and the Shoutcast field are blanked. The text is then built and showingTrackInfo is
 * set.
 */
package com.mivorio.dev459376.app648814;

final class Podcast24480_ItemTrackInfo implements Runnable
{
	final Podcast24480 activity;
	final AudioItem item;

	Podcast24480_ItemTrackInfo(Podcast24480 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Podcast24480.DIALOG_TRACK_INFO_PROGRESS);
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
		activity.showDialog(Podcast24480.DIALOG_TRACK_INFO);
	}
}
