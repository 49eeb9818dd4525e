/*
 * Passes the result of an item load for one AudioItem to the owner's static handleItemLoaded, and
 * stores the text of some failures on the owner.
 */
package com.ixlerel.dev5820.app63127;

final class ItemLoadCallback implements ItemLoader.ItemCallback {
    final Audioplayer_1577815315_9bcb3c4a98_92f25a9195 outer;
    final com.ixlerel.dev5820.app63127.AudioItem item;

    ItemLoadCallback(Audioplayer_1577815315_9bcb3c4a98_92f25a9195 owner, com.ixlerel.dev5820.app63127.AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onItemResult(Response serverResponse) {
        Audioplayer_1577815315_9bcb3c4a98_92f25a9195.handleItemLoaded(this.outer, this.item, serverResponse);
    }

    @Override
    public final void onFailure(String errorResponse, int reason) {
        // Only reasons -3 and -1 store the message; any other failure is ignored.
        if (reason == -3 || reason == -1) {
            this.outer.lastErrorMessage = errorResponse;
        }
    }
}
