/*
 * Download callback: error codes -3 and -1 store the returned html on the owner as lastBadHtml,
 * other codes are ignored, and received shoutcast info goes to owner.showTrackInfo with the item.
 */
package net.melvifen.ringtonetitanic123;

final class TrackInfoDownloadCallback implements RemoteInfoTask.DownloadCallback
{
	final Audio314555 owner;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio314555 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int error)
	{
		switch (error)
		{
		case -3:
			// fall through
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onShoutcastInfoReceived(ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	}

}
