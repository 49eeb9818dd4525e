/*
 * Runs the same steps as TrackInfoDialogCallback with no track info, so the window title, data,
 * additional text and bit rate are all blank. Only the item's title and url are carried into the
 * dialog.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoFallbackRunnable implements Runnable {

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer.cancelTasks(audioplayer);
        audioplayer.volteSong = item.title;
        audioplayer.voldWindowTitle = "";
        audioplayer.volteData = "";
        audioplayer.volAditional = "";
        audioplayer.volBitRate = "";
        audioplayer.volInfixUrl = item.url;
        Audioplayer.setContextMenu(audioplayer);
        audioplayer.AUFirstDialog = true;
        Audioplayer.displayTitleHint(audioplayer);
        // Dialog 2 opens last, after every field it reads has been set.
        audioplayer.showDialog(2);
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audioplayer audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}
