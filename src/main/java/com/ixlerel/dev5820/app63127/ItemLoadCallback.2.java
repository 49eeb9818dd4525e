package com.ixlerel.dev5820.app63127;

/**
 * Callback for loading a track item.
 * The error message is kept by the activity
 * for the error codes -3 and -1.
 */
final class ItemLoadCallback implements ItemLoader.ItemCallback {
    final Audioplayer_1577815467_3dd26210ff_4470b26da7 outer;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1577815467_3dd26210ff_4470b26da7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(Response response) {
        // Passes the item this callback was created for, so the activity knows which item the
        // response belongs to.
        outer.onItemLoaded(item, response);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep the message. Other codes are ignored and any earlier
        // message is left in place.
        if (errorCode == -3 || errorCode == -1) {
            outer.loadErrorMessage = error;
        }
    }
}
