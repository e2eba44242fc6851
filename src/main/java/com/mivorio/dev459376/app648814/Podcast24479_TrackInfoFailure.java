package com.mivorio.dev459376.app648814;

import android.widget.Toast;

final class Podcast24479_TrackInfoFailure
	implements Runnable
{
	final Podcast24479 activity;

	Podcast24479_TrackInfoFailure(Podcast24479 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes DIALOG_GETTING_INFO and shows a long toast saying the track info could not
		// be fetched.
		activity.removeDialog(Podcast24479.DIALOG_GETTING_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
