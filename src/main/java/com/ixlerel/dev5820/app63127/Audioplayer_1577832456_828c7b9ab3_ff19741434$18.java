/*
 * Fills the owner's track-info fields for one AudioItem with no track data: the title and URL come
 * from the item, and artist, album, year and comment are all set to empty strings. The steps and
 * their order match the $17 callback when its track is null, ending with the loaded flag,
 * access$4700 and showDialog(2).
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832456_828c7b9ab3_ff19741434$18 implements Runnable {
    final Audioplayer_1577832456_828c7b9ab3_ff19741434 owner;
    final AudioItem item;

    Audioplayer_1577832456_828c7b9ab3_ff19741434$18(Audioplayer_1577832456_828c7b9ab3_ff19741434 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        String empty = "";
        this.owner.trackInfoArtist = empty;
        this.owner.trackInfoAlbum = empty;
        this.owner.trackInfoYear = empty;
        this.owner.trackInfoComment = empty;
        this.owner.trackInfoUrl = this.item.url;
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$4300(this.owner);
        this.owner.trackInfoLoaded = true;
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
