/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.oblario.motuo;

import android.widget.Toast;

final class Audio480649$19
  implements Runnable
{
  final Audio480649 activity;

  Audio480649$19(Audio480649 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
