/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained for the
 * activity.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorRunnable implements Runnable
{
  final AudioplayerActivity audioplayer;
  AudioplayerActivity_TrackInfoErrorRunnable(AudioplayerActivity audioplayer) {
    this.audioplayer = audioplayer;
  }
  @Override()
  public void run()
  {
    audioplayer.removeDialog(3);
    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
  }
}
