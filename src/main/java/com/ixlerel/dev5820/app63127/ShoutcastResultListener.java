/*
 * Passes stream info received for one AudioItem on to the owner together with that item, and on
 * some status codes records the stream path on the owner.
 */
package com.ixlerel.dev5820.app63127;

final class ShoutcastResultListener implements StreamInfoTask.ResultListener {

    final Audioplayer_1577815709_05e39543cb_eed29bbc98 owner;
    final AudioItem item;

    ShoutcastResultListener(Audioplayer_1577815709_05e39543cb_eed29bbc98 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo result) {
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$2900(owner, item, result);
    }

    @Override
    public final void onStatus(String path, int resultCode) {
        // Only result codes -3 and -1 store the path; every other code is ignored.
        if (resultCode == -3 || resultCode == -1)
            owner.pendingStreamPath = path;
    }
}
