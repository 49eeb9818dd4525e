/*
 * Receives the result of a stream-info request for one AudioItem and passes a successful response,
 * with the item, to the activity for display.
 */
package com.ixlerel.dev5820.app63127;

final class AudioplayerActivity_ItemInfoListener implements StreamInfoTask.ItemCallback
{
  final AudioplayerActivity audioplayer;
  final AudioItem item;
  AudioplayerActivity_ItemInfoListener(AudioplayerActivity audioplayer, AudioItem item) {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  @Override()
  public void onResponse(com.ixlerel.dev5820.app63127.Response response)
  {
    audioplayer.showItemResponse(this.item, response);
	
  }
  @Override()
  public void onError(java.lang.String message, int code)
  {
    // Only codes -3 and -1 keep the message on the activity; any other error code is dropped with
    // no effect.
    if (code == -3 || code == -1)
        audioplayer.errorMessage = message;
	
  }
}
