/*
 * Runs on a caller's request to close dialog 3 of the given activity, then shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.oblario.motuo;

import android.widget.Toast;

final class Audio480647$19 implements Runnable {
	final Audio480647 activity;
	
	Audio480647$19(Audio480647 activity) {
		super();
		
		this.activity = activity;
	}		
	
	/** {@inheritDoc} */			
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}			
}
