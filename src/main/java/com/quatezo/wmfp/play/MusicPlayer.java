/*
 * Audio-only subclass that drives its own android.media.MediaPlayer instead of a video view, so
 * its view, rectangle and stop-mode hooks are empty. BasePlayer's worker thread calls onProcPlay
 * and onProcStop, and load failures become onError callbacks.
 */
package com.quatezo.wmfp.play;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;

import com.quatezo.wmfp.data.VideoStopMode;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.view.IVideoView;

import java.io.IOException;

public class MusicPlayer extends BasePlayer
{
    private MediaPlayer mMediaPlayer;

    protected MusicPlayer(Context context, MediaType mediaType) {
        super(context, mediaType);
        mMediaPlayer =  new MediaPlayer();
        log.d("MusicPlayer constructed!! " + this);
    }

    private static final TvbzLog log = new TvbzLog(MusicPlayer.class);

    @Override
    public void onProcPlay(String mediaUrl) {
        log.d("onProcPlay mediaUrl=" + mediaUrl+",player="+this);

        // A null or empty URL leaves the player untouched.
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            return;
        }

        try {
            // reset() returns the player to the idle state so a new data source can be set even
            // after an earlier one; preparation then continues asynchronously.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mediaUrl);
            mMediaPlayer.prepareAsync();

        } catch (IllegalStateException e) {
            // A call in the wrong player state is reported as MEDIA_ERROR_UNKNOWN, and an I/O
            // failure as MEDIA_ERROR_IO, to every registered callback.
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback mediaCallback : mMediaCallbacks) {
                    mediaCallback.onError(mMediaType, MediaPlayer.MEDIA_ERROR_UNKNOWN);
                }

            }
            e.printStackTrace();
        } catch (IOException e) {
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback mediaCallback : mMediaCallbacks) {
                    mediaCallback.onError(mMediaType, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onProcStop() {
        log.d("onProcStop");
        if (mMediaPlayer != null) {
            // isPlaying() here is BasePlayer's flag, which is false when no view is attached, so
            // stop() is then skipped; reset() runs in either case.
            if (isPlaying()) {
                mMediaPlayer.stop();
            } else {
                log.d("music not Playing,just reset!!");
            }
            mMediaPlayer.reset();
        }

    }

    @Override
    public void onSetVideoView(IVideoView videoView) {
    }

    @Override
    public void onSetVideoRect(Rect rect) {
    }


    @Override
    public void onSetVideoStopMode(VideoStopMode videoStopMode) {
    }


}
