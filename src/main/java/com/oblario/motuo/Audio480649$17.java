/*
 * Fills the activity's track-info fields from one AudioItem and the metadata lookup result. It
 * then removes dialog 3, stops the blinking, resets the track scroll, updates the adapter and
 * shows dialog 2.
 */
package com.oblario.motuo;

final class Audio480649$17
  implements TrackInfoCallback
{
  final Audio480649 activity;
  final AudioItem item;

  Audio480649$17(Audio480649 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year, so values from the previous track never carry
    // over.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on every result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackScrollReset();
    this.activity.showingTrackInfo = true;
    this.activity.updateAdapter();
    this.activity.showDialog(2);
  }
}
