/*
 * DataCallback that fills the owner's track-info fields for one AudioItem and then shows dialog 2;
 * the title and URL come from the item, while artist, album and year come from the track, or
 * become empty strings when it is null.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832456_828c7b9ab3_ff19741434$17 implements DataCallback {
    final Audioplayer_1577832456_828c7b9ab3_ff19741434 owner;
    final AudioItem item;

    Audioplayer_1577832456_828c7b9ab3_ff19741434$17(Audioplayer_1577832456_828c7b9ab3_ff19741434 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.owner.removeDialog(3);
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (track != null) {
            this.owner.trackInfoArtist = track.artist;
            this.owner.trackInfoAlbum = track.album;
            this.owner.trackInfoYear = track.year;
        } else {
            String empty = "";
            this.owner.trackInfoArtist = empty;
            this.owner.trackInfoAlbum = empty;
            this.owner.trackInfoYear = empty;
        }
        // Cleared whatever the track holds, so a comment from an earlier item never carries over.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.item.url;
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$4300(this.owner);
        // Raised only after every field is filled, and before access$4700 and showDialog(2) run.
        this.owner.trackInfoLoaded = true;
        Audioplayer_1577832456_828c7b9ab3_ff19741434.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
