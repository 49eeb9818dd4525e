/*
 * When track data arrives for one AudioItem, closes dialog 3, stops the request, fills the
 * player's track-info fields and shows dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832670_7f59788940_a190d2f857$17 implements DataCallback {

    final Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer;

    final AudioItem item;

    Audioplayer_1577832670_7f59788940_a190d2f857$17(Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onData(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoRequest();
        audioplayer.trackInfoName = item.name;
        // A null result still opens the dialog, with artist, title and album left blank; name and
        // URL always come from the item.
        if(trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoTitle = trackInfo.title;
            audioplayer.trackInfoAlbum = trackInfo.album;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoTitle = "";
            audioplayer.trackInfoAlbum = "";
        }
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoUrl = item.url;
        audioplayer.updateTrackInfo();
        // The flag is set and the dialog prepared before showDialog, so dialog 2 is built from the
        // fields just filled.
        audioplayer.trackInfoDialogShowing = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
