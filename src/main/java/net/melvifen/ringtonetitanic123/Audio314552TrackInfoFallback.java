/*
 * Fills the track-info fields of the given Audio314552 from the item alone, leaving artist, album,
 * year and shoutcast empty, then replaces dialog 3 with dialog 2.
 */
package net.melvifen.ringtonetitanic123;

final class Audio314552TrackInfoFallback implements Runnable
{
	final Audio314552 outer;
	final AudioItem item;
	
	Audio314552TrackInfoFallback(Audio314552 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Both are cleared so that no track-info lookup stays recorded as pending.
		outer.trackInfoTaskRef = null; outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
