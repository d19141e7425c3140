package com.oblario.motuo;

final class Audio480648$18
  implements Runnable
{
  final Audio480648 this$0;
  final AudioItem val$item;

  Audio480648$18(Audio480648 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // This fills the same fields as the metadata callback, but artist, album and year are always
    // blank here.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.refreshAdapter();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
