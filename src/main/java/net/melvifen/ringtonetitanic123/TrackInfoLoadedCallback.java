/*
 * Callback that closes dialog 3, fills the activity's track-info fields from the item and the
 * received TrackInfo, clears the pending request, and then shows dialog 2.
 */
package net.melvifen.ringtonetitanic123;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio314556 activity;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio314556 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);


		activity.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year empty, which gives the same dialog as
		// TrackInfoFallback.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}

}
