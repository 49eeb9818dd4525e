/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

// Enclosing instance: Audioplayer_1577831773_e526156346_fab1b7ceef
final class Audioplayer_1577831773_e526156346_fab1b7ceef$19
implements Runnable {

	Audioplayer_1577831773_e526156346_fab1b7ceef$19(Audioplayer_1577831773_e526156346_fab1b7ceef paramOuter){
		owner = paramOuter;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audioplayer_1577831773_e526156346_fab1b7ceef owner;
}
