/*
 * Forwards stream-info results for one AudioItem to the player that created this listener.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832670_7f59788940_a190d2f857$16 implements StreamInfoTask.ResultListener {

    final Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer;

    final AudioItem item;

    Audioplayer_1577832670_7f59788940_a190d2f857$16(Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        audioplayer.onShoutcastInfo(item, shoutcastInfo);
    }

    @Override public final void onStreamUrl(String shoutcastStreamUrl, int pls) {
        // Only codes -3 and -1 store the URL in streamUrl; any other code leaves the previous
        // value.
        if (pls == -3 || pls == -1) {
            audioplayer.streamUrl = shoutcastStreamUrl;
        }
    }
}
