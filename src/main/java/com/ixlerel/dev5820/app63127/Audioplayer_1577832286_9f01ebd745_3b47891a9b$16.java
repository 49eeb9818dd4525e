/*
 * Callback for a track-info request about one AudioItem. Status codes -3 and -1 store the message
 * in the player's infoError field, and a response is passed together with the item to
 * submitTrackInfoResponse.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832286_9f01ebd745_3b47891a9b$16
    implements TrackInfoRequest.ItemCallback {

    final Audioplayer_1577832286_9f01ebd745_3b47891a9b this$0;

    Audioplayer_1577832286_9f01ebd745_3b47891a9b$16(Audioplayer_1577832286_9f01ebd745_3b47891a9b audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void onStatus(String msg, int status) {
        if(status == -3 || status == -1)
            this$0.infoError = msg;
    }

    @Override
    public final void onResponse(Response response) {
        // Passes the item captured at construction, so the response is matched to the track that
        // was requested.
        this$0.submitTrackInfoResponse(item, response);
    }
}
