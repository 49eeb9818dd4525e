/*
 * Fills the activity's track fields from the item alone, with title, artist, album and genre left
 * blank, then closes dialog 3 and the loading dialog and opens dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class AudioplayerActivity_ShowTrackInfoRunnable implements Runnable
{
  final AudioplayerActivity audioplayer;
  final AudioItem item;
  AudioplayerActivity_ShowTrackInfoRunnable(AudioplayerActivity audioplayer, AudioItem item) {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  @Override()
  public void run()
  {
    audioplayer.removeDialog(3);
	audioplayer.dismissLoadingDialog();
    audioplayer.itemTitle = this.item.title;
    audioplayer.trackTitle = "";
    audioplayer.trackArtist = "";
    audioplayer.trackAlbum = "";
    audioplayer.trackGenre = "";
    audioplayer.itemUrl = this.item.url;
    audioplayer.updateTrackViews();
    // The ready flag is set before the dialog is prepared and shown.
    audioplayer.trackInfoReady = true;
    audioplayer.prepareTrackDialog();
    audioplayer.showDialog(2);
	
  }
}
