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

	/** Remembers the URL of a failed load when the server has no usable status page. */
	@Override
	public final void onError(String url, int errorCode) {
		// Other error codes leave lastFailedUrl unchanged.
		switch (errorCode) {
		case LoadCallback.ERROR_NO_STATUS_PAGE:
		case LoadCallback.ERROR_UNPARSABLE:
			activity.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
