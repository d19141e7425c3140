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
		activity.stopBlinking();
		// The list refreshes before the item's fields are set; the dialog shows them when it opens.
		activity.refreshRecyclerView();	

		// Only the title and description of the playlist item are known here.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;	
		activity.showDialog(2);			
	}
}
