/*
 * Passes fetched Shoutcast info for one item to Audioplayer.updateUi, along with the player and
 * item captured at construction; on error it stores the message only for codes -3 and -1.
 */
package com.ixlerel.dev5820.app63127;

final class ShoutcastInfoResultListener implements ShoutcastInfoFetcher.ResultListener {

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Audioplayer.updateUi(audioplayer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code leaves lastErrorMessage as it was.
        if (i == -3 || i == -1)
            audioplayer.lastErrorMessage = s;
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    ShoutcastInfoResultListener(Audioplayer audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}
