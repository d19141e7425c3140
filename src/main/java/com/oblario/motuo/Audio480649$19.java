package com.oblario.motuo;

import android.widget.Toast;

final class Audio480649$19
  implements Runnable
{
  final Audio480649 this$0;

  Audio480649$19(Audio480649 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast; no track fields change.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
