/*
 * Callback that fills the owner's track-info fields from the item's title and description plus the
 * artist, album and year of the received TrackInfo, then marks info as showing and swaps dialog 3
 * for dialog 2.
 */
package net.melvifen.ringtonetitanic123;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio314555 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio314555 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		// Clearing the task and pending item lets the owner start a new request.
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title; // title
		// A null info blanks all three fields instead of failing, so the dialog still shows the
		// item's own title and description.
		owner.trackInfoArtist = (info != null ? info.artist : ""); // info.artist
		owner.trackInfoAlbum = (info != null ? info.album : ""); // info.album
		owner.trackInfoYear = (info != null ? info.year : ""); // info.year
		owner.trackInfoShoutcast = ""; // shoutcast
		owner.trackInfoDescription = item.description; // description

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}

}
