/*
 * Callback for a track-info lookup that replaces dialog 3 with dialog 2 after copying the item's
 * title and description and the lookup's artist, album and year into Audio314552's fields.
 */
package net.melvifen.ringtonetitanic123;

final class Audio314552TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio314552 outer;
	final AudioItem item;
	
	Audio314552TrackInfoLoadedCallback(Audio314552 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTaskRef = null; outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves those three fields empty, just as the fallback runnable does.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
