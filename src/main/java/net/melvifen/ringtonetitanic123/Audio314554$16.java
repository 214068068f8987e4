package net.melvifen.ringtonetitanic123;

/**
 * Callback for one item's Shoutcast info request.
 */
final class Audio314554$16 implements RemoteInfoTask.DownloadCallback {
    final Audio314554 this$0;
    final AudioItem val$item;

    Audio314554$16(Audio314554 audio314554, AudioItem audioitem) {
        this.this$0 = audio314554;
        val$item = audioitem;
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        // The HTML is kept only for codes -3 and -1. Every other code is ignored here.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.GettingTrackInfo7 = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfoReceived(ShoutcastInfo shoutcastInfo) {
        // Shows the info for the item this request was made for.
        this.this$0.showTrackInfo(val$item, shoutcastInfo);
    }
}
