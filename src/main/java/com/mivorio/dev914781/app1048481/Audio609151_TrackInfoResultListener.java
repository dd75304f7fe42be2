/*
 * Passes a ShoutcastInfoTask result to its Audio609151 owner. A loaded result is shown for the
 * item given at construction. For NOT_STATUS and NOT_TEXT errors, the message is stored in
 * lastBadHtml.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609151_TrackInfoResultListener implements ShoutcastInfoTask.Listener {
  final Audio609151 outer;
  final AudioItem audioItem;
  
  Audio609151_TrackInfoResultListener(Audio609151 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 audioResult) {
    outer.showTrackInfo(audioItem, audioResult);
  }

  @Override
  public final void onError(String errorMsg, int statusCode) {
    // Only these two error codes keep the message.
    switch (statusCode) {
    case ShoutcastInfoTask.NOT_STATUS:
    case ShoutcastInfoTask.NOT_TEXT:
      outer.lastBadHtml = errorMsg;
      break;
    }
  }

}
