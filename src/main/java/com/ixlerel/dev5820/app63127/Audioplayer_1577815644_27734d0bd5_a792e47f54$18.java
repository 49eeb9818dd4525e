/*
 * Runnable that shows one AudioItem's details without any looked-up data: it follows the same
 * steps as the data callback given a null result, setting artist, album, year and shoutcast to
 * empty, then closes dialog 3 and opens dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577815644_27734d0bd5_a792e47f54$18 implements Runnable
{
	final Audioplayer_1577815644_27734d0bd5_a792e47f54 owner;
	final AudioItem item;

	Audioplayer_1577815644_27734d0bd5_a792e47f54$18(Audioplayer_1577815644_27734d0bd5_a792e47f54 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() 
	{
		owner.removeDialog(3);
		
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$4500(owner);
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";

		owner.trackDescription = item.description;
		
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$4300(owner);
		owner.showingTrackInfo = true;
		
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$4700(owner);
		owner.showDialog(2);
	}

}
