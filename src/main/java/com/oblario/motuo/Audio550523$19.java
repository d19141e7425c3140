package com.oblario.motuo;

import android.widget.Toast;

final class Audio550523$19 implements Runnable{

    @Override
    public final void run(){
                outer.removeDialog(3);
                // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast
                // appears.
                Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio550523$19(Audio550523 audio550523){
        outer = audio550523;
    }

    final Audio550523 outer;
}
