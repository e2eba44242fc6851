/*
 * Forwards an AudioItemTask result, with its item, to Podcast24480.onAudioItemResult; for error
 * codes -1 and -3 it stores the message in the activity's lastErrorMessage and ignores other
 * codes.
 */
package com.mivorio.dev459376.app648814;

final class Podcast24480_AudioItemListener implements AudioItemTask.Listener {
	final Podcast24480 activity;
	final AudioItem item;

	Podcast24480_AudioItemListener(Podcast24480 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult result)
	{
		Podcast24480.onAudioItemResult(activity, item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				activity.lastErrorMessage = message;
				break;
			default:
				break;
		}
	}
}
