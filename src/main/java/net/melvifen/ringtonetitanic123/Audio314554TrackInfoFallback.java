/*
 * Opens dialog 2 with track info made from the item alone: the title and description come from it,
 * and the artist, album, year and SHOUTcast fields are blank.
 */
package net.melvifen.ringtonetitanic123;

final class Audio314554TrackInfoFallback implements Runnable {
    final Audio314554 outer;
    final AudioItem item;

    Audio314554TrackInfoFallback(Audio314554 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.trackInfoTitle = item.title;
        // Empty strings clear any values left over from an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
