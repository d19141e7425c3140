package com.oblario.motuo;

final class Audio480648$17
  implements TrackInfoCallback
{
  final Audio480648 this$0;
  final AudioItem val$item;

  Audio480648$17(Audio480648 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.trackTitle = this.val$item.title;
    // A null result still opens the info dialog. Artist, album and year are blanked so values from
    // an earlier track don't carry over.
    if (metadata != null)
    {
      this.this$0.trackArtist = metadata.artist;
      this.this$0.trackAlbum = metadata.album;
      this.this$0.trackYear = metadata.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoShowing = true;
    this.this$0.refreshAdapter();
    this.this$0.showDialog(2);
  }
}
