package com.oblario.motuo;

/**
 * Load listener bound to one activity and the item whose track info it shows.
 */
final class Audio480647$16 implements LoadCallback.Listener {
	final Audio480647 activity;
	final AudioItem item;
	
	Audio480647$16(Audio480647 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
			
	/** Shows the track info once the playlist item has been loaded. */		
	@Override
	public final void onLoaded(Track loadedItem) {
		activity.showTrackInfo(item, loadedItem);
	}

	/** Remembers the URL of a failed load for error codes -3 and -1. */
	@Override
	public final void onError(String url, int errorCode) {
		// Other error codes leave lastFailedUrl unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
