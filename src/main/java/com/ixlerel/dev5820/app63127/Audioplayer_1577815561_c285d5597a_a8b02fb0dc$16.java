/*
 * Passes the result of a page fetch for one AudioItem back to its outer object. A response goes,
 * together with the item, to the outer's access$2900. On error codes -3 or -1 the raw HTML is kept
 * in the outer's lastBadHtml field, and other error codes are ignored.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577815561_c285d5597a_a8b02fb0dc$16 implements PageFetcher.ItemCallback {

    final Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer;
    final AudioItem item;

    Audioplayer_1577815561_c285d5597a_a8b02fb0dc$16(Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer,
                                                    AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResponse(Response response) {
        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$2900(outer, item, response);
    }

    @Override
    public void onError(String rawHtml, int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            // Only the latest such page is kept, because each matching error overwrites the one
            // before.
            outer.lastBadHtml = rawHtml;
        }
    }
}
