/*
 * Gives the same result as the data callback when no track data is available: it closes dialog 3,
 * stops the request, blanks every field except name and URL, and shows dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832670_7f59788940_a190d2f857$18 implements Runnable {

    final Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer;

    final AudioItem item;

    Audioplayer_1577832670_7f59788940_a190d2f857$18(Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoRequest();
        audioplayer.trackInfoName = item.name;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoTitle = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoUrl = item.url;
        // updateTrackInfo runs after all six fields are set, so it never sees values left over
        // from an earlier item.
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoDialogShowing = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
