/*
 * Playback contract that BasePlayer implements: play with a report ident, stop, pause, resume,
 * seeking, position and duration queries, looping, stop mode and the display rectangle.
 */
package com.quatezo.wmfp.play;

import android.graphics.Rect;

import com.quatezo.wmfp.data.VideoStopMode;

public interface MediaPlayInterface
{
       public void play(String mediaUrl,Integer reportIdent);
       public void stop();
       public void pause();
       public void resume();
       public boolean isPlaying();
       public int getDuration();
       public int getCurrentPosition();
       public void seekTo(int msec);
       public void setLoop(boolean isLoop);
       public void setVideoStopMode(VideoStopMode videoStopMode);
       public void setVideoRect(Rect rect);
}
