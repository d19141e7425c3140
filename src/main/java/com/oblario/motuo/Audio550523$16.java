package com.oblario.motuo;

final class Audio550523$16 implements LoadCallback.Listener{

    Audio550523$16(Audio550523 audio550523, AudioItem audioitem){
        outer = audio550523;
        audioItem = audioitem;
    }
    @Override
    public final void onLoaded(Track item){
        outer.showTrackInfo(audioItem, item);
    }

    @Override
    public final void onError(String s, int e){
        // Only the codes below keep the url, in outer.lastFailedUrl. Any other code is ignored.
        switch(e){
            case LoadCallback.ERROR_NO_STATUS_PAGE:
            case LoadCallback.ERROR_UNPARSABLE:
                outer.lastFailedUrl = s;
        }
    }

    final Audio550523 outer;
    final AudioItem audioItem;
}
