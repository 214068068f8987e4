/*
 * Receives the outcome of a remote track-info request for one audio item: HTML from some responses
 * is kept on the owning Audio314554, and received stream info is passed back to it for display.
 */
package net.melvifen.ringtonetitanic123;

final class Audio314554TrackInfoDownloadCallback implements RemoteInfoTask.DownloadCallback {
    final Audio314554 outer;
    final AudioItem item;

    Audio314554TrackInfoDownloadCallback(Audio314554 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        // Only status codes -3 and -1 store the HTML; every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfoReceived(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }
}
