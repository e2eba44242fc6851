package com.mivorio.dev459376.app648814;

import android.widget.Toast;

final class Podcast24480_TrackInfoFailure
	implements Runnable
{
	final Podcast24480 activity;

	Podcast24480_TrackInfoFailure(Podcast24480 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes DIALOG_TRACK_INFO_PROGRESS and shows a long toast saying the track info could not
		// be fetched.
		activity.removeDialog(Podcast24480.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
