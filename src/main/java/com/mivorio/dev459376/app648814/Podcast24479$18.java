package com.mivorio.dev459376.app648814;

import android.widget.Toast;

final class Podcast24479$18
	implements Runnable
{
	final Podcast24479 activity;

	Podcast24479$18(Podcast24479 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
