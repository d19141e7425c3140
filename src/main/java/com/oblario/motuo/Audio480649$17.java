package com.oblario.motuo;

final class Audio480649$17
  implements TrackInfoCallback
{
  final Audio480649 this$0;
  final AudioItem val$item;

  Audio480649$17(Audio480649 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
    this.this$0.removeDialog(3);
    this.this$0.startBlinking();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the info dialog. Artist, album and year are blanked so values from
    // an earlier track don't carry over.
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackScrollReset();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateAdapter();
    this.this$0.showDialog(2);
  }
}
