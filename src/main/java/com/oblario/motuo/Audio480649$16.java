package com.oblario.motuo;

/**
 * Listener for loading one item's track; on success it hands both the item and the loaded track to
 * the owning screen.
 */
final class Audio480649$16
  implements LoadCallback.Listener
{
  final Audio480649 this$0;
  final AudioItem val$item;

  Audio480649$16(Audio480649 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onLoaded(Track track)
  {
    this.this$0.showTrackInfo(this.val$item, track);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 store the failing url; other codes leave lastBadHtml unchanged.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.lastBadHtml = html;
  }
}
