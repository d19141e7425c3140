package com.oblario.motuo;

final class Audio480649$18
  implements Runnable
{
  final Audio480649 this$0;
  final AudioItem val$item;

  Audio480649$18(Audio480649 audio, AudioItem item)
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
    this.this$0.startBlinking();
    this.this$0.updateAdapter();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackScrollReset();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
