/*
 * Receives the results of one item's remote info request for an Audio314552 screen. Some
 * responses' text is kept in the screen's lastBadHtml, and received Shoutcast info goes to
 * showTrackInfo together with the item.
 */
package net.melvifen.ringtonetitanic123;

final class Audio314552TrackInfoDownloadCallback implements RemoteInfoTask.DownloadCallback
{
	final Audio314552 outer;
	final AudioItem item;
	
	Audio314552TrackInfoDownloadCallback(Audio314552 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResponse(String html, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 keep the response text. Every other code is ignored.
			default:
				break;
			
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}
	
	@Override
	public final void onShoutcastInfoReceived(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}
}
