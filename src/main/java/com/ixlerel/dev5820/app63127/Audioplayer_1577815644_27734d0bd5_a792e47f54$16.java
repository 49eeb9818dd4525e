/*
 * Callback for a StreamInfoTask request about one AudioItem: a response is handed with the item to
 * the owner through access$2900, and for response code -3 or -1 the returned html is kept in
 * owner.lastBadHtml; other error codes are ignored.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577815644_27734d0bd5_a792e47f54$16 implements StreamInfoTask.ItemCallback
{
	final Audioplayer_1577815644_27734d0bd5_a792e47f54 owner;
	final AudioItem item;

	Audioplayer_1577815644_27734d0bd5_a792e47f54$16(Audioplayer_1577815644_27734d0bd5_a792e47f54 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResponse(Response info)
	{
		Audioplayer_1577815644_27734d0bd5_a792e47f54.access$2900(this.owner, item, info);
	}

	@Override
	public void onError(String html, int responseCode)
	{
		if(responseCode == -3 || responseCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}

}
