/*
 * Callback for a StreamInfoTask request about one AudioItem: a response goes with that item to the
 * owner's access$2900, and an error stores its message on the owner only for codes -3 and -1.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832456_828c7b9ab3_ff19741434$16 implements StreamInfoTask.ItemCallback {
    final Audioplayer_1577832456_828c7b9ab3_ff19741434 owner;
    final AudioItem item;

    Audioplayer_1577832456_828c7b9ab3_ff19741434$16(Audioplayer_1577832456_828c7b9ab3_ff19741434 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResponse(Response r) {
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$2900(this.owner, this.item, r);
    }

    @Override
    public final void onError(String msg, int i) {
        if (i == -3 || i == -1) {
            this.owner.lastErrorMessage = msg;
        }
    }
}
