/*
 * Takes a track-info lookup's result for one item, removes dialog 3, fills the Audio314554
 * screen's track-info fields and opens dialog 2.
 */
package net.melvifen.ringtonetitanic123;

final class Audio314554TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio314554 outer;
    final AudioItem item;

    Audio314554TrackInfoLoadedCallback(Audio314554 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and a blank
        // artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The SHOUTcast field is always cleared here, whatever the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
