/*
 * Handles the track info result for one item: it removes dialog 3 and cancels the player's tasks,
 * then fills the player's fields from the item and the info before rebuilding the context menu,
 * showing the title hint and opening dialog 2. It runs the same steps as
 * TrackInfoFallbackRunnable, except that it keeps the info's window title, data and additional
 * text when present.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audioplayer.removeDialog(3);
        Audioplayer.cancelTasks(audioplayer);
        audioplayer.volteSong = item.title;
        // With null info the three fields become empty strings rather than null, the same as in
        // the fallback runnable.
        if (trackinfo != null) {
            audioplayer.voldWindowTitle = trackinfo.windowTitle;
            audioplayer.volteData = trackinfo.data;
            audioplayer.volAditional = trackinfo.additional;
        } else {
            audioplayer.voldWindowTitle = "";
            audioplayer.volteData = "";
            audioplayer.volAditional = "";
        }
        // The bit rate is cleared whether or not info arrived.
        audioplayer.volBitRate = "";
        audioplayer.volInfixUrl = item.url;
        Audioplayer.setContextMenu(audioplayer);
        audioplayer.AUFirstDialog = true;
        Audioplayer.displayTitleHint(audioplayer);
        audioplayer.showDialog(2);
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}
