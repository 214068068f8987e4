/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package net.melvifen.ringtonetitanic123;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	private final Audio314556 activity;
	
	TrackInfoErrorToast(Audio314556 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
