/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577815644_27734d0bd5_a792e47f54$19 implements Runnable
{
	final Audioplayer_1577815644_27734d0bd5_a792e47f54 owner;

	Audioplayer_1577815644_27734d0bd5_a792e47f54$19(Audioplayer_1577815644_27734d0bd5_a792e47f54 owner) 
	{
		this.owner = owner;
	}

	@Override
	public void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
