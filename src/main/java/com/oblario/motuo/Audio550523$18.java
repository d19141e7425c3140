/*
 * Opens the track-info view for an AudioItem without metadata: it blanks artist, album, year and
 * shoutcast, takes title and description from the item, scrolls to the top and shows dialog 2.
 */
package com.oblario.motuo;

final class Audio550523$18  implements Runnable{

    @Override
    public final void run(){
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.refreshRecyclerView();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio550523$18(Audio550523 audio550523, AudioItem audioitem){
        outer = audio550523;
        audioItem = audioitem;
    }

    final Audio550523 outer;
    final AudioItem audioItem;
}
