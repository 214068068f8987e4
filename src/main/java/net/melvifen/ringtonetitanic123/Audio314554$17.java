package net.melvifen.ringtonetitanic123;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio314554$17 implements TrackInfoCallback {
    final Audio314554 this$0;
    final AudioItem val$item;

    Audio314554$17(Audio314554 audio314554, AudioItem audioitem) {
        this.this$0 = audio314554;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The previous album art is disposed of before setTrackInfoAlbumArt sets the new one.

        this.this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;

        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);
    }
}
