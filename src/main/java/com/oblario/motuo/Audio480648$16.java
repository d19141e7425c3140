package com.oblario.motuo;

/**
 * Listener for loading one item's track; on success it hands both the item and the loaded track to
 * the owning screen.
 */
final class Audio480648$16
  implements LoadCallback.Listener
{
  final Audio480648 activity;
  final AudioItem item;

  Audio480648$16(Audio480648 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(Track track)
  {
    this.activity.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only these two error codes store the failing url; other codes leave lastFailedUrl unchanged.
    if ((errorCode != LoadCallback.ERROR_NO_STATUS_PAGE) && (errorCode != LoadCallback.ERROR_UNPARSABLE))
      return;
    this.activity.lastFailedUrl = url;
  }
}
