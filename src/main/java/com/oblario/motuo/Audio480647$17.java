package com.oblario.motuo;

final class Audio480647$17 implements TrackInfoCallback {
	/**
	 * Constructor
	 * 
	 * @param activity Activity showing the track info.
	 * @param item     Item whose track info is shown.
	 */
	Audio480647$17(Audio480647 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	final Audio480647 activity;
	final AudioItem item;
	
	/** {@inheritDoc} */		
	@Override
	public final void onResult(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		// Stops the time blink and shows the time before the info is filled.
		activity.stopBlinking();					
		
        activity.trackInfoTitle = item.title;
		
        // Without track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";        	
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
		
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.refreshRecyclerView();	
		activity.showDialog(2);
	}			
}
