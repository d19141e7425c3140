/*
 * Shows the track-info dialog for an AudioItem using only its title and description. Artist,
 * album, year and shoutcast are blanked and the track scroll is reset. The adapter is updated
 * before the fields change, and dialog 3 is swapped for dialog 2.
 */
package com.oblario.motuo;

final class Audio480649$18
  implements Runnable
{
  final Audio480649 activity;
  final AudioItem item;

  Audio480649$18(Audio480649 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.updateAdapter();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackScrollReset();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
