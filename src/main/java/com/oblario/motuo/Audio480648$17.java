/*
 * Fills the activity's track-info fields from one AudioItem and the metadata lookup result. It
 * then removes dialog 3, stops the blinking and shows dialog 2.
 */
package com.oblario.motuo;

final class Audio480648$17
  implements TrackInfoCallback
{
  final Audio480648 activity;
  final AudioItem item;

  Audio480648$17(Audio480648 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.trackTitle = this.item.title;
    // Null metadata blanks artist, album and year, so values from the previous track never carry
    // over.
    if (metadata != null)
    {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // The shoutcast field is cleared on every result.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.refreshAdapter();
    this.activity.showDialog(2);
  }
}
