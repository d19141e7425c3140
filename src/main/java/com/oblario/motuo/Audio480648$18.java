/*
 * Shows the track-info dialog for an AudioItem using only its title and description. Artist,
 * album, year and shoutcast are blanked, the scroll position goes back to 0, and dialog 3 is
 * swapped for dialog 2.
 */
package com.oblario.motuo;

final class Audio480648$18
  implements Runnable
{
  final Audio480648 activity;
  final AudioItem item;

  Audio480648$18(Audio480648 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.refreshAdapter();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
