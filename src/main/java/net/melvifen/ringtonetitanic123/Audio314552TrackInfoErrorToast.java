package net.melvifen.ringtonetitanic123;

import android.widget.Toast;

final class Audio314552TrackInfoErrorToast implements Runnable
{
	final Audio314552 outer;
	
	Audio314552TrackInfoErrorToast(Audio314552 audio)
	{
		outer = audio;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first, so only the message remains.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
