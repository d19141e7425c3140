/*
 * Receives the outcome of loading a track for one AudioItem. On success it hands the item and
 * track to showTrackInfo; on two specific error codes it records the failing url.
 */
package com.oblario.motuo;

final class Audio480649$16
  implements LoadCallback.Listener
{
  final Audio480649 activity;
  final AudioItem item;

  Audio480649$16(Audio480649 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(Track track)
  {
    // The item captured at construction is passed along so the info shown matches the item that
    // was requested.
    this.activity.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only ERROR_NO_STATUS_PAGE and ERROR_UNPARSABLE set lastFailedUrl; other codes leave it as is.
    if ((errorCode != LoadCallback.ERROR_NO_STATUS_PAGE) && (errorCode != LoadCallback.ERROR_UNPARSABLE))
      return;
    this.activity.lastFailedUrl = url;
  }
}
