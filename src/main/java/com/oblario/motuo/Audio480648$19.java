package com.oblario.motuo;

import android.widget.Toast;

final class Audio480648$19
  implements Runnable
{
  final Audio480648 this$0;

  Audio480648$19(Audio480648 audio)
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
