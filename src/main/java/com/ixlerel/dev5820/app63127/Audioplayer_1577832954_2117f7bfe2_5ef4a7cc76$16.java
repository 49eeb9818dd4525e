/*
 * Receives the outcome of a Shoutcast info lookup for one audio item on behalf of the player
 * activity held in outer. A result is passed with that item to the activity's access$2900 method,
 * while an error only records its message.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$16 implements ShoutcastInfoLoader.ResultListener {
    final Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 outer;
    final AudioItem val$item;

    Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$16(Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 audioplayer_1577832954_2117f7bfe2_5ef4a7cc76, AudioItem audioitem) {
        outer = audioplayer_1577832954_2117f7bfe2_5ef4a7cc76;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo sc) {
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$2900(outer, val$item, sc);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Error codes other than -3 and -1 are dropped and leave shoutcastError unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        } else {
            outer.shoutcastError = errorMsg;
            return;
        }
    }
}
