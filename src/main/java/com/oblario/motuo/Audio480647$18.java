package com.oblario.motuo;

final class Audio480647$18 implements Runnable {
	final Audio480647 activity;
	final AudioItem item;
	
	Audio480647$18(Audio480647 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}		
	
	/** Shows the track info from the playlist item alone. */			
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// The display refreshes from the reset state before the item's fields are set; the new
		// values reach it only through applyTrackInfo.
		activity.updateTrackInfoDisplay();	

		// Only the title and description of the playlist item are known here.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.applyTrackInfo();
		
		activity.showingTrackInfo = true;	
		activity.showDialog(2);			
	}
}
