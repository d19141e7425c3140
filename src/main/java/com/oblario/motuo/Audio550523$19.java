/*
 * Shows the unable_to_get_track_info string as a long toast on the outer Audio550523.
 */
package com.oblario.motuo;

import android.widget.Toast;

final class Audio550523$19 implements Runnable{

    @Override
    public final void run(){
                outer.removeDialog(3);
                // Dialog 3 is removed before the toast appears.
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio550523$19(Audio550523 audio550523){
        outer = audio550523;
    }

    final Audio550523 outer;
}
