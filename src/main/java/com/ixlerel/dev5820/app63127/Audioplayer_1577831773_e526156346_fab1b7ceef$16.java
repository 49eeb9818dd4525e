/*
 * Callback for a stream-info request about one AudioItem: loaded info goes to the owner's
 * access$2900 together with that item.
 */
package com.ixlerel.dev5820.app63127;

// Enclosing instance: Audioplayer_1577831773_e526156346_fab1b7ceef
final class Audioplayer_1577831773_e526156346_fab1b7ceef$16
implements StreamInfoTask.ItemCallback {

	Audioplayer_1577831773_e526156346_fab1b7ceef$16(Audioplayer_1577831773_e526156346_fab1b7ceef paramOuter,AudioItem paramAudioItem){
		owner = paramOuter;
		item = paramAudioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audioplayer_1577831773_e526156346_fab1b7ceef.access$2900(owner,item, info);
	}

	@Override
	public final void onError(String defTitle, int httpStatus) {
		// Only these two codes store defTitle as the owner's defaultTitle; any other code changes
		// nothing.
		if (httpStatus == -3 || httpStatus == -1) {
			this.owner.defaultTitle = defTitle;
		}
	}

	private final Audioplayer_1577831773_e526156346_fab1b7ceef owner;
	private final AudioItem item;
}
