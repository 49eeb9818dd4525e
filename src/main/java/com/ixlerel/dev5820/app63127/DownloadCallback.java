/*
 * Passes a download result for one audio item back to the activity that started it. A response
 * goes to the activity's helper together with the item. For error codes -3 and -1 only, the reason
 * text is kept in the activity's errorMessage.
 */
package com.ixlerel.dev5820.app63127;

final class DownloadCallback implements Downloader.ItemCallback {
    final Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity;
    final AudioItem item;

    DownloadCallback(Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(Response response) {
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$2900(activity, item, response);
    }

    @Override
    public final void onError(String reason, int errorCode) {
        if (-3 == errorCode || -1 == errorCode) {
            activity.errorMessage = reason;
        }
    }
}
