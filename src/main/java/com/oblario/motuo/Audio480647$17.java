package com.oblario.motuo;

final class Audio480647$17 implements InfoCallback {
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
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Clears the previous info before filling it, so no field from an earlier track survives.
		activity.resetTrackInfo();					
		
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
		
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();	
		activity.showDialog(2);
	}			
}
