/*
 * Takes the metadata fetched for one audio item, fills the activity's trackInfo fields from it and
 * from the item, and shows the track-info dialog.
 */
package com.mivorio.dev459376.app648814;

final class Podcast24480_TrackMetadataListener implements TrackMetadataListener {
	final Podcast24480 activity;
	final AudioItem item;

	Podcast24480_TrackMetadataListener(Podcast24480 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata)
	{
		// Replaces DIALOG_TRACK_INFO_PROGRESS with DIALOG_TRACK_INFO. Title and uri always come from
		// the item; null metadata leaves artist, album and year blank.
		activity.removeDialog(Podcast24480.DIALOG_TRACK_INFO_PROGRESS);
		Podcast24480.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (metadata != null)
		{
			// Each metadata field is copied as it stands, so a null artist, album or year inside
			// non-null metadata stays null instead of becoming blank.
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Metadata never supplies a shoutcast value, so it is blank on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoUri = item.uri;
		Podcast24480.initTrackInfoText(activity);
		activity.showingTrackInfo = true;
		// Unlike the item-only runnable, updateTrackInfoState runs after every field and
		// showingTrackInfo are set, and before the dialog is shown.
		Podcast24480.updateTrackInfoState(activity);
		activity.showDialog(Podcast24480.DIALOG_TRACK_INFO);
	}
}
