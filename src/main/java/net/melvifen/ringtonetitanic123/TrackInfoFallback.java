/*
 * Runnable that closes dialog 3, clears the pending track-info request, and shows dialog 2 with
 * only the item's title and description, leaving the artist, album, year and Shoutcast fields
 * empty.
 */
package net.melvifen.ringtonetitanic123;

final class TrackInfoFallback implements Runnable {
	
	private final Audio314556 activity;
	private final AudioItem item;
	
	TrackInfoFallback(Audio314556 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	} 
	
	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}

}
