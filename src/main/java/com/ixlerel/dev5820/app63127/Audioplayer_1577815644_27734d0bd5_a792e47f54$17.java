/*
 * DataCallback for one AudioItem's track data: it closes dialog 3, puts the item's title and
 * description and the data's artist, album and year into the owner's track fields, and then opens
 * dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577815644_27734d0bd5_a792e47f54$17 implements DataCallback
{
	final Audioplayer_1577815644_27734d0bd5_a792e47f54 owner;
	final AudioItem item;

	Audioplayer_1577815644_27734d0bd5_a792e47f54$17(Audioplayer_1577815644_27734d0bd5_a792e47f54 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onData(TrackInfo info)
	{
		this.owner.removeDialog(3);
		
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$4500(owner);
		
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty rather
		// than kept from the previous track.
		if(info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$4300(owner);
		owner.showingTrackInfo = true;
		
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$4700(owner);
		
		owner.showDialog(2);
	}

}
