/*
 * Runnable that fills the owner's track-info fields from the item's own title and description,
 * blanks artist, album, year and shoutcast, marks info as showing, and swaps dialog 3 for dialog
 * 2.
 */
package net.melvifen.ringtonetitanic123;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio314555 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio314555 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Clearing these lets the owner start a new track-info request.
		owner.trackInfoTask = null; owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title; // title
		owner.trackInfoArtist = ""; // info.artist
		owner.trackInfoAlbum = ""; // info.album
		owner.trackInfoYear = ""; // info.year
		owner.trackInfoShoutcast = ""; // shoutcast
		owner.trackInfoDescription = item.description; // description

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
