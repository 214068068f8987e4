/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be fetched.
 */
package net.melvifen.ringtonetitanic123;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio314555 owner;

	TrackInfoErrorRunnable(Audio314555 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
