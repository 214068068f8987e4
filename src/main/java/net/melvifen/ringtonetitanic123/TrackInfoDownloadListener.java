/*
 * Download callback for a single track-info request: it keeps the raw response in the activity for
 * result codes -3 and -1, and passes received Shoutcast info to the activity's track-info dialog.
 */
package net.melvifen.ringtonetitanic123;

final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadCallback {
	
	private final Audio314556 activity;
	private final AudioItem item;
	
	TrackInfoDownloadListener(Audio314556 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResponse(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			// Keep the output for these result codes.
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfoReceived(ShoutcastInfo shoutcast) {
		activity.showTrackInfoDialog(item, shoutcast);
	}

}
