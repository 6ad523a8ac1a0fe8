/*
 * Video subclass that hands playback to an IVideoView: start and stop go straight to the view, and
 * display sizing goes to BasePlayer's setVideoLayout. It keeps its own view reference, filled when
 * setVideoView calls onSetVideoView.
 */
package com.quatezo.wmfp.play;

import android.content.Context;
import android.graphics.Rect;

import com.quatezo.wmfp.data.VideoStopMode;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.view.IVideoView;

public class VideoPlayer extends  BasePlayer {

    private static final TvbzLog log = new TvbzLog(VideoPlayer.class);
    /**
     * Kept apart from BasePlayer's view field; play and stop do nothing beyond logging while it is
     * null.
     */
    private IVideoView mVideoView;

    protected VideoPlayer(Context context, MediaType mediaType) {
        super(context, mediaType);
        log.d("VideoPlayer(), type=" + mediaType);
    }

    @Override
    public void onProcPlay(String mediaUrl) {
        log.d("onProcPlay(), mediaUrl=" + mediaUrl+",mVideoView="+mVideoView);
        // 设置播放链接
        if(mVideoView != null) {
            // The URL, null included, is passed to the view unchanged; playback events come back
            // through the listeners that BasePlayer attaches.
            mVideoView.start(mediaUrl);
        }else{
            log.e("onProcPlay(), mVideoView is null");
        }

    }

    @Override
    public void onProcStop() {
        log.d("onProcStop(), enter!");
        if(mVideoView != null) {
            mVideoView.stop();
        }

    }

    @Override
    public void onSetVideoView(IVideoView videoView) {
        mVideoView = videoView;
        if(mVideoView == null){
            log.e("onSetVideoView(), videoView is null");
            return;
        }
        log.d("onSetVideoView(), videoView=" + videoView);
    }

    @Override
    public void onSetVideoRect(Rect rect) {
        super.setVideoLayout(rect);
    }

    @Override
    public void onSetVideoStopMode(VideoStopMode videoStopMode) {
    }
}
