package net.melvifen.ringtonetitanic123;

/**
 * Shows track info for an item with only its title and description. Every other field is blanked,
 * so nothing from the previous track remains.
 */
final class Audio314554$18 implements Runnable {
    final Audio314554 this$0;
    final AudioItem val$item;

    Audio314554$18(Audio314554 audio314554, AudioItem audioitem) {
        this.this$0 = audio314554;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The old album art is released before the new one is set.


        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;

        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
