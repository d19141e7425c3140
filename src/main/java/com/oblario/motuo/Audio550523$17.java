/*
 * Receives fetched metadata for one AudioItem, removes dialog 3, stops blinking, fills the outer
 * Audio550523's track-info fields and shows dialog 2.
 */
package com.oblario.motuo;

final class Audio550523$17 implements TrackInfoCallback{

    @Override
    public final void onResult(TrackMetadata trackinfo){
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = audioItem.title;
        // A null result still opens the info view, with artist, album and year blanked rather than
        // left over from the previous track.
        if(trackinfo!=null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.refreshRecyclerView();
        outer.showDialog(2);
    }

    Audio550523$17(Audio550523 audio550523, AudioItem audioitem){
        outer = audio550523;
        audioItem = audioitem;
    }

    final Audio550523 outer;
    final AudioItem audioItem;
}
