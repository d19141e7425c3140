package com.oblario.motuo;

final class Audio550523$17 implements InfoCallback{

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo){
        outer.removeDialog(3);
        Audio550523.access$5300(outer);
        outer.trackInfoTitle = audioItem.title;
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
        Audio550523.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio550523.access$5500(outer);
        outer.showDialog(2);
    }

    Audio550523$17(Audio550523 audio550523, AudioItem audioitem){
        outer = audio550523;
        audioItem = audioitem;
    }

    final Audio550523 outer;
    final AudioItem audioItem;
}
