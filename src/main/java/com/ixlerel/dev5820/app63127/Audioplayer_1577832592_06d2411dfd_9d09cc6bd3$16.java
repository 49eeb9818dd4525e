/*
 * Stream-info callback that passes a response for one AudioItem to the activity's
 * handleStreamResponse, and stores the status message in streamErrorMessage only when the status
 * code is -3 or -1; other codes are ignored.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$16 implements StreamInfoTask.ItemCallback {
    final Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity;
    final AudioItem audioItem;

    Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$16(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResponse(Response response) {
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.handleStreamResponse(this.activity, this.audioItem, response);
    }

    @Override
    public final void onStatus(String str, int i) {
        if (i == -3 || i == -1) {
            this.activity.streamErrorMessage = str;
        }
    }
}
