/*
 * Applies received track info for one item to the activity: title, artist and album come from the
 * info, while the item title and URL come from the item; dialog 3 and the loading dialog are then
 * closed and dialog 2 is shown.
 */
package com.ixlerel.dev5820.app63127;

final class AudioplayerActivity_TrackInfoListener implements DataCallback
{
  final AudioplayerActivity audioplayer;
  final AudioItem item;
  AudioplayerActivity_TrackInfoListener(AudioplayerActivity audioplayer, AudioItem item) {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  @Override()
  public void onDataReceived(com.ixlerel.dev5820.app63127.TrackInfo info)
  {
    audioplayer.removeDialog(3);
	audioplayer.dismissLoadingDialog();
    audioplayer.itemTitle = this.item.title;
    // A null info blanks the three track fields instead of failing.
    if ((info != null))
      {
        audioplayer.trackTitle = info.title;
        audioplayer.trackArtist = info.artist;
        audioplayer.trackAlbum = info.album;
      }
      else
      {
        audioplayer.trackTitle = "";
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
      }
      // Genre is blank in both branches; nothing from the info fills it.
      audioplayer.trackGenre = "";
      audioplayer.itemUrl = this.item.url;
    audioplayer.updateTrackViews();
    audioplayer.trackInfoReady = true;
    audioplayer.prepareTrackDialog();
    audioplayer.showDialog(2);
	
  }
}
