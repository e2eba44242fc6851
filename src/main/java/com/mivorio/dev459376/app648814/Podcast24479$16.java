package com.mivorio.dev459376.app648814;

final class Podcast24479$16 implements TrackMetadataListener {
	final Podcast24479 activity;
	final AudioItem item;

	Podcast24479$16(Podcast24479 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata)
	{
		// Replaces dialog 3 with dialog 2. Title and uri always come from the item; null metadata
		// leaves artist, album and year blank.
		activity.removeDialog(3);
		Podcast24479.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (metadata != null)
		{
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoUri = item.uri;
		Podcast24479.initTrackInfoText(activity);
		activity.showingTrackInfo = true;
		Podcast24479.updateTrackInfoState(activity);
		activity.showDialog(2);
	}
}
