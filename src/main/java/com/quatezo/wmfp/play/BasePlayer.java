/*
 * Keeps one player per MediaType in a static map and gives each player its own HandlerThread.
 * Public play() and stop() only post messages to WorkHandler, and its handler methods call the
 * subclass hooks onProcPlay, onProcStop and onRelease in queue order; the base class calls those
 * hooks only from that worker thread. Playback events from the attached IVideoView go through
 * MediaPlayListenerImpl, which updates the mIsPlaying/mIsPause flags and passes each event to
 * every registered MediaCallback. Pause, resume, seek and position queries act on the view
 * directly from the caller's thread. A view must be set through setVideoView before play, or
 * listeners are not attached and state queries return false or 0.
 */
package com.quatezo.wmfp.play;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.data.VideoStopMode;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.view.IVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public abstract  class BasePlayer implements MediaPlayInterface
{
    static TvbzLog log = new TvbzLog(BasePlayer.class);

    /**
     * Registry keyed by media type; it is also the lock taken by getInstance, freeInstance and
     * isAnyPlayerPlaying.
     */
    private static final Map<MediaType, BasePlayer> sInstance = new HashMap<>();

    public interface MediaCallback
    {
        public void onPrepared(MediaType mediaType,int duration);      //主要是duration
        public void onBufferingUpdate(MediaType mediaType,int percent); // buffering 方案
        public void onCompletion(MediaType mediaType);
        public void onError(MediaType mediaType, int what);
        public void onInfo(MediaType mediaType, int what);
    }

    private static final class MsgId {
        public static final int StartPlay = 1;
        public static final int StopPlay = 2;
        public static final int Release = 3;
    }

    /**
     * Static, so every player instance shares it: each prepare sets it to true, and the first
     * automatic seek completion of any player clears it.
     */
    private static boolean bFirstSeek = true;
    private IVideoView mVideoView = null;
    private Context mContext = null;
    /**
     * setCallBack and removeCallback replace this list with a new one instead of changing it, so a
     * listener loop still iterating the old list is not disturbed by a registration.
     */
    protected List<MediaCallback> mMediaCallbacks = new ArrayList<>();
    private MediaPlayListenerImpl mMediaPlayListenerImpl = new MediaPlayListenerImpl();

    private Handler mWorkHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Uptime in ms when the current item was dispatched; checkToReport uses it to measure how long
     * the item played.
     */
    private long mStartPlayTime = 0;
    private String mPlayingMediaUrl = null;
    private Integer mReportIdent = null;        // 用于记录播放时长的标识
    /**
     * Both flags are written by the message handlers, by the listener callbacks and by pause,
     * resume and seekTo.
     */
    private boolean mIsPlaying = false;
    private boolean mIsPause = false;
    protected boolean mIsLoop = false;              // 是否需要循环播放(默认不循环)
    /**
     * Set by seekTo so that onSeekComplete does not treat a user seek as the automatic first seek;
     * cleared on each new start.
     */
    private boolean mSeekByUser = false;
    protected final MediaType mMediaType;

    public abstract void onProcPlay(String mediaUrl);    // 处理播放指令(子类可重载实现自己的播放逻辑)
    public abstract void onProcStop();                    // 停止播放(子类可重载实现自己的播放逻辑)
    public abstract void onSetVideoRect(Rect rect);  // 设置显示画面. rect为整个视频显示区域的rect对象
    public abstract void onSetVideoView(IVideoView videoView);
    public abstract void onSetVideoStopMode(VideoStopMode videoStopMode);

    /*
     * 当前播放器实例会绑定一种播放类型 - 构造器声明为protected属性, 由成员方法返回实例对象.
     */
    protected BasePlayer(Context context, MediaType mediaType){
        log.d("BasePlayer(), enter. type=" + mediaType);
        mContext = context;
        mMediaType = mediaType;
        // The worker looper backs mWorkHandler, so each instance owns one thread until a Release
        // message quits it.
        mHandlerThread = new HandlerThread( "TvbzMediaPlayer_" + mediaType);
        mHandlerThread.start();
        mWorkHandler = new WorkHandler(mHandlerThread.getLooper());
    }

    /*
     * 获取指定播放类型的播放器实例
     */
    public static BasePlayer getInstance(Context context, MediaType mediaType){
        return getInstance(context, mediaType, null);
    }

   /**
    * Returns the cached player for the type, replacing its context only with a non-null, different
    * one; a null context returns null only when nothing is cached yet. Vod, Music, Radio and BgAV
    * each get a VideoPlayer, Dvb throws IllegalArgumentException, and any other type such as
    * Normal or BgAO yields null. Lookup and creation both run under the sInstance lock, so two
    * threads cannot create two players for one type.
    */
   public static BasePlayer getInstance(Context context, MediaType mediaType, IVideoView iVideoView){
       synchronized (sInstance) {
           BasePlayer mp = sInstance.get(mediaType);    // 首先检查存储列表, 1对1单例模式
           if (mp != null) {
               //更新一下context
               if (context != null && mp.mContext != context) {
                   mp.mContext = context;
               }
               return mp;
           }

           if (context == null) {
               log.e("getInstance(), invalid context to create player");
               return null;
           }

           // 每个播放类型生成一个播放器对象
           if (mediaType == MediaType.Vod) {
               mp = new VideoPlayer(context, mediaType);
           } else if (mediaType == MediaType.Music) {
               mp = new VideoPlayer(context, mediaType);
           } else if (mediaType == MediaType.Dvb) {
               throw new IllegalArgumentException("不支持的类型");
           } else if (mediaType == MediaType.Radio) {
               mp = new VideoPlayer(context, mediaType);
           } else if (mediaType == MediaType.BgAV) {
               mp = new VideoPlayer(context, mediaType);
           } else  {
               log.e("getInstance(), invalid media type to create instance! type=" + mediaType);
               return null;
           }
           sInstance.put(mediaType, mp);
           return mp;
       }
   }

    // 释放接口
    public static void freeInstance(MediaType mediaType) {
        // The player is removed before release, so a later getInstance creates a fresh player even
        // if release throws; such errors are logged, not rethrown.
        synchronized (sInstance){
            BasePlayer mp = sInstance.remove(mediaType);
            if (mp == null) {
                return;
            }

            try {
                mp.release();
            } catch (Throwable e) {
                log.e("freeInstance(), meet exception when release. " +
                        "type=" + mediaType + ", e=" + e.getMessage());
            }
        }

    }

    /*
     * 内部方法 - 通知工作线程释放播放器并退出
     */
    protected void release() {
        // Drops any pending start so nothing new begins, and queues Release only once; a stop
        // already queued still runs before it.
        log.d("release(), enter. type=" + mMediaType);
        mWorkHandler.removeMessages(MsgId.StartPlay);
        if (!mWorkHandler.hasMessages(MsgId.Release)) {
            mWorkHandler.sendEmptyMessage(MsgId.Release);
        }
    }

    /**
     * Ignores null and duplicates; it copies the current list, adds to the copy, then publishes
     * the copy.
     */
    public void setCallBack(MediaCallback mediaCallback) {
        if (mediaCallback == null) {
            return;
        }

        List<MediaCallback> mediaCallbackList = new ArrayList<>(mMediaCallbacks);
        if (!mediaCallbackList.contains(mediaCallback)) {
            mediaCallbackList.add(mediaCallback);
        }

        mMediaCallbacks = mediaCallbackList;
    }

    /**
     * Uses the same copy-and-swap as setCallBack; removing an unregistered callback still swaps in
     * an equal copy.
     */
    public synchronized void removeCallback(MediaCallback mediaCallback) {
        if (mediaCallback != null) {
            List<MediaCallback> mediaCallbackList = new ArrayList<>(mMediaCallbacks);
            mediaCallbackList.remove(mediaCallback);
            mMediaCallbacks = mediaCallbackList;
        }
    }

    /**
     * Attaches the prepared, completion, error, info, buffering and seek-complete listeners to
     * the view.
     */
    private void activedMediaListener() {
        // Called on every start, so the listeners attach to whichever view is current, even one
        // set after construction.
        if( mVideoView!=null) {
            mVideoView.setOnPreparedListener(mMediaPlayListenerImpl);
            mVideoView.setOnCompletionListener(mMediaPlayListenerImpl);
            mVideoView.setOnErrorListener(mMediaPlayListenerImpl);
            mVideoView.setOnInfoListener(mMediaPlayListenerImpl);
            mVideoView.setOnBufferingUpdateListener(mMediaPlayListenerImpl);
            mVideoView.setOnSeekCompleteListener(mMediaPlayListenerImpl);
        }
    }

    /**
     * Null is ignored, so a view cannot be cleared here; the view is stored both in this class and
     * in the subclass through onSetVideoView.
     */
    public void setVideoView(IVideoView iVideoView){
        if( iVideoView!=null)
        {
            mVideoView =  iVideoView;
            onSetVideoView(iVideoView);
        }
    }

//进行设置videoview的rect
    public void setVideoRect(Rect rect){
        onSetVideoRect(rect);
    }

    private void msgProc_StartPlay(Message msg) {

        // obj is the two-element array built by play(): the URL first, then the report ident.
        final String mediaUrl = (String)((Object[]) msg.obj)[0];
        final Integer reportIdent = (Integer)((Object[]) msg.obj)[1];

        // Dvb only: a repeat request for the URL already playing is dropped without restarting.
        if (mMediaType == MediaType.Dvb
                && (mediaUrl != null)
                && mediaUrl.equals(mPlayingMediaUrl)) {
                log.d("msgProc_StartPlay(), playing same dvb program! ident=" + mediaUrl);
                return;
        }

        log.d("msgProc_StartPlay() change playing! new=" + mediaUrl
                + ", old=" + ((mPlayingMediaUrl != null) ? mPlayingMediaUrl : "<n/a>")
                + ", type=" + mMediaType
                + ", reportIdent=" + ((reportIdent != null) ? reportIdent : "<n/a>"));

        // The previous item's duration check runs before its ident is overwritten.
        if (mReportIdent != null) {
            checkToReport(mReportIdent);
        }

        // State switches to the new item before onProcPlay, so listener callbacks fired during
        // start already see it.
        mReportIdent = reportIdent;
        mIsPlaying = true;
        mSeekByUser = false;
        mStartPlayTime = SystemClock.uptimeMillis();
        this.mPlayingMediaUrl = mediaUrl;
        activedMediaListener();
        // A subclass failure is logged and swallowed so the worker thread keeps handling later
        // messages; the flags still show the item as playing.
        try {
            onProcPlay(mediaUrl);
        } catch ( Exception e) {
            log.e("msgProc_StartPlay(), meet exception! type=" + mMediaType
                    + ", url=" + mediaUrl
                    + ", e=" + e.getMessage());
        }
    }

    private void msgProc_StopPlay(Message msg) {
        log.d("msgProc_StopPlay(), enter. type=" + mMediaType);
        // The subclass stop runs first, and all playback state is then reported and cleared even
        // if that stop threw.
        try {
            onProcStop();
        } catch ( Exception e) {
            log.e("msgProc_StopPlay(), meet exception! type=" + mMediaType
                    + ", e=" + e.getMessage());
        }

        if (mReportIdent != null) {
            checkToReport(mReportIdent);
        }
        mReportIdent = null;
        mIsPlaying = false;
        mIsPause = false;
        mPlayingMediaUrl = null;
    }

    private void msgProc_Release(Message msg) {

        log.d("msgProc_Release(), enter. type=" + mMediaType);
        // A non-null URL means an item is still active, so it is stopped, with its report check,
        // before the subclass frees its resources.
        if (mPlayingMediaUrl != null) {
            log.d("msgProc_Release(), need stop playing first. type=" + mMediaType);
            msgProc_StopPlay(null);
        }

        try {
            onRelease();
        } catch ( Exception e) {
            log.e("msgProc_Release(), meet exception! type=" + mMediaType
                    + ", e=" + e.getMessage());
        }

        // After this, play() and stop() find no handler and only log; quit() stops the looper and
        // drops any messages still queued.
        mWorkHandler = null;
        HandlerThread hdlThread = mHandlerThread;
        mHandlerThread = null;
        if (hdlThread != null) {
            hdlThread.quit();
        }
    }

    /**
     * Hook that runs on the worker thread during release; a subclass overrides it to free its own
     * player.
     */
    protected void onRelease() {
        // nothing to do for base
    }

    /*
     * 判断播放的持续时间是否达到上报的标准
     */
    private void checkToReport(int reportIdent) {
        // Zero means no start was recorded, so no duration can be measured.
        if (mStartPlayTime <= 0) {
            log.e("checkToReport(), invalid start play time! ident=" + reportIdent);
            return;
        }

        // Elapsed uptime is rounded up to whole seconds: 4000 ms gives (4000+999)/1000 = 4 and is
        // too short, while 4001 ms gives 5 and meets the 5-second threshold.
        int durationSeconds = (int) ((SystemClock.uptimeMillis() - mStartPlayTime + 999) / 1000);
        if (durationSeconds < 5) {
            log.d("checkToReport(), playing duration too short, just ignore. ident="
                    + reportIdent
                    + ", playSeconds=" + durationSeconds);
        }
    }
    /**
     * Cancels any queued start or stop and posts the new start 300 ms later, so only the last of
     * several calls plays when each arrives within 300 ms of the one before; calls at 0, 200 and
     * 400 ms start only the third URL.
     */
    @Override
    public void play(String mediaUrl,Integer reportIdent){
        if( mWorkHandler!=null){
            mWorkHandler.removeMessages(MsgId.StopPlay);
            mWorkHandler.removeMessages(MsgId.StartPlay);
            mWorkHandler.sendMessageDelayed(
                    mWorkHandler.obtainMessage(MsgId.StartPlay, new Object[]{ mediaUrl, reportIdent}),
                    300);
        }
        else{
            log.d("play(), invalid work handler! mediaUrl=" + mediaUrl);
        }
    }
    /**
     * Stop is sent at once and cancels a delayed start, so play() followed by stop() within 300 ms
     * never starts anything.
     */
    @Override
    public void stop(){
        if( mWorkHandler!=null){
            mWorkHandler.removeMessages(MsgId.StartPlay);
            mWorkHandler.removeMessages(MsgId.StopPlay);
            mWorkHandler.sendEmptyMessage(MsgId.StopPlay);

        }
        else{
            log.d("stop(), invalid work handler!");
        }
    }
    @Override
    public void setVideoStopMode(VideoStopMode videoStopMode) {
        onSetVideoStopMode(videoStopMode);
    }

    /**
     * Acts on the view on the caller's thread, bypassing the worker queue, and only while the
     * playing flag is set.
     */
    @Override
    public void pause(){
        if (mVideoView != null && isPlaying()) {
            mIsPlaying = false;
            mIsPause = true;
            mVideoView.pause();
        } else {
            log.w("pause failed!,current is not playing!! mVideoView=" + mVideoView);
        }
    }

    /**
     * Unlike pause, sets the flags and calls play on any attached view without checking the
     * current state.
     */
    @Override
    public void resume(){
        if(mVideoView!=null) {
            mIsPlaying = true;
            mIsPause = false;
            mVideoView.play();
        }
    }

    /**
     * Reports the flag rather than the view's own state, and false whenever no view is attached.
     */
    @Override
    public boolean isPlaying(){
        if(mVideoView!=null){
            return mIsPlaying;
        }
        return false;

    }

    /**
     * Returns 0 unless the item is playing or paused, so the view is not queried before a start or
     * after a stop; otherwise the view's value passes through unchanged.
     */
    @Override
    public int getDuration(){
        if(mVideoView!=null){
            if (isPlaying() || mIsPause){
                return mVideoView.getDuration();
            }else {
                log.d("[media play error] getDuration failed! not playing yet!");
                return 0;
            }
        }
        return 0;

    }

    /**
     * Uses the same gate as getDuration.
     */
    @Override
    public int getCurrentPosition(){
        if(mVideoView!=null){
            if (isPlaying() || mIsPause) {
                return mVideoView.getCurrentPosition();
            }else {
                log.d("[media play error] getCurrentPosition failed! not playing yet!");
                return 0;
            }
        }
        return 0;
    }

    /**
     * Marks the seek as user-initiated so the automatic rewind in onSeekComplete skips it, and
     * treats the player as playing again even if it was paused.
     */
    @Override
    public void seekTo(int msec) {
        if(mVideoView!=null){
            mSeekByUser = true;
            mVideoView.seekTo(msec);
            mIsPlaying = true;
            mIsPause = false;
        }

    }
    /**
     * Takes effect only at the next onPrepared, and only to turn looping on.
     */
    @Override
    public void setLoop(boolean isLoop){
        mIsLoop = isLoop;
    }

    public MediaType getMediaType(){
        return  mMediaType;
    }

    /**
     * Skips both background types, so background playback never makes this return true.
     */
    public static boolean isAnyPlayerPlaying(){
        synchronized (sInstance) {
        if( sInstance != null && !sInstance.isEmpty() ) {
            for (MediaType key: sInstance.keySet() ) {
                if ((key == MediaType.BgAV) || key ==  MediaType.BgAO){
                    continue;
                }
                BasePlayer player = sInstance.get(key);
                if( player != null && player.isPlaying()){
                    return true;
                }
            }
        	}
        }
        return false;
    }
    /**
     * Sizes the view to rect; null means full screen, and a zero-size rect means from its top-left
     * corner to the screen's right and bottom edges. For example (100,50,100,50) on a 1920x1080
     * screen becomes 1820x1030 at (100,50), and the caller's rect object is changed in that case.
     */
    public void setVideoLayout( Rect rect )
    {
        if(mVideoView!=null)
        {
            if ( rect == null )
            {
                rect = new Rect(0, 0, GlobalData.scrWidth, GlobalData.scrHeight);
            }
            else if ( rect.width() == 0 && rect.height() == 0 )
            {
                rect.set( rect.left, rect.top, GlobalData.scrWidth, GlobalData.scrHeight );
            }

        final ViewGroup.LayoutParams rl = mVideoView.getLayoutParams();
            boolean bNeedSet = false;
            // Only FrameLayout parameters carry margins, so position and left gravity apply only
            // to them; other parents get only the size.
            if (rl instanceof FrameLayout.LayoutParams)
            {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) rl;
                if( frameParams.leftMargin != rect.left || frameParams.topMargin != rect.top )
                {
                    bNeedSet = true;
                    BasePlayer.log.d("mVideoView layout pos changed from (" + frameParams.leftMargin + "," + frameParams.topMargin+ ")"+" to ("+rect.left+","+rect.top+")");
                }
                frameParams.leftMargin = rect.left;
                frameParams.topMargin = rect.top;
                frameParams.gravity = Gravity.LEFT;
            }
            if( rl.width != rect.width() || rl.height != rect.height() )
            {
                BasePlayer.log.d("mVideoView layout w&h changed from (" + rl.width + "," + rl.height+ ")"+" to ("+rect.width()+","+rect.height()+")");
                bNeedSet = true;
                rl.width = rect.width();
                rl.height = rect.height();
            }
            // Layout is set again only when the position or the size actually changed.
            if( bNeedSet )
            {
                mVideoView.setLayoutParams(rl);
            }
        }
    }
    /**
     * Dispatches on the worker looper, so start, stop and release run one at a time in queue
     * order.
     */
    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case MsgId.StartPlay:
                    msgProc_StartPlay(msg);
                    break;

                case MsgId.StopPlay:
                    msgProc_StopPlay(msg);
                    break;
                case MsgId.Release:
                    msgProc_Release(msg);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * One listener object is registered for all six view events, and each callback passes the
     * event to every MediaCallback in the current list.
     */
    private class MediaPlayListenerImpl implements
            IMediaPlayer.OnErrorListener,
            IMediaPlayer.OnInfoListener,
            IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnBufferingUpdateListener,
            IMediaPlayer.OnPreparedListener,
            IMediaPlayer.OnSeekCompleteListener {

        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            log.d("onPrepared(), enter. type=" + mMediaType);
            // Starts playback as soon as the source is ready, re-arms the automatic first-seek
            // check and turns on looping if requested.
            if( mediaPlayer != null && mVideoView!=null) {
                mVideoView.play();
                bFirstSeek = true;
                mIsPlaying = true;
                if(mIsLoop) {
                    mediaPlayer.setLooping(true);
                }
            }
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback callback : mMediaCallbacks) {
                    // Duration is passed in whole seconds, truncated: 125400 ms becomes 125; a
                    // null player reports 0.
                    callback.onPrepared(mMediaType, mediaPlayer != null ?
                            (int) mediaPlayer.getDuration() / 1000 : 0);
                }
            }

        }

        @Override
        public void onCompletion(IMediaPlayer mediaPlayer) {
            log.d("onCompletion(), enter. type=" + mMediaType
                    + ", isPlaying=" + mediaPlayer.isPlaying());
            // The playing flag follows the player's own state at completion rather than being
            // cleared outright.
            mIsPlaying = mediaPlayer.isPlaying();
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback callback : mMediaCallbacks) {
                    callback.onCompletion(mMediaType);
                }
            }
        }

        @Override
        public boolean onError(IMediaPlayer mediaPlayer, int arg1, int arg2) {
            log.d("onError(), enter. type=" + mMediaType + ", arg1=" + arg1 + ", arg2=" + arg2);
			// 忽略无效操作错误(-38, 0)
			if(arg1 == -38 && arg2 ==0)
			{

                log.d("onError(), ignore wrong operation! arg1=" + arg1 + ", arg2=" + arg2);
                return true;
			}
            // Every other error goes to the callbacks with only its first code; both paths return
            // true, reporting the error as handled.
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback callback : mMediaCallbacks) {
                    callback.onError(mMediaType, arg1);
                }
            }

            return true;
        }

        @Override
        public boolean onInfo(IMediaPlayer mediaPlayer, int arg1, int arg2) {
            log.d("onInfo(), enter. type=" + mMediaType + ", arg1=" + arg1 + ", arg2=" + arg2);
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback callback : mMediaCallbacks) {
                    callback.onInfo(mMediaType, arg1);
                }
            }

            // Returns false after passing the event on, reporting the info as not handled.
            return false;
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            log.d("onBufferingUpdate(), enter. type=" + mMediaType + ", arg1=" + percent);
            if (mMediaCallbacks != null && !mMediaCallbacks.isEmpty()) {
                for (MediaCallback callback : mMediaCallbacks) {
                    callback.onBufferingUpdate(mMediaType, percent);
                }
            }
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            log.d("onSeekComplete(), enter. type=" + mMediaType
                    + ", bFirstSeek=" + bFirstSeek
                    + ", mSeekByUser=" + mSeekByUser);

            // 首次非用户触发的seek完成后, 若位置不在开头则回到开头
            if (bFirstSeek && mp != null && !mSeekByUser) {
                // Position is in whole seconds, so any offset under 1000 ms counts as the start:
                // 1500 ms gives 1 and rewinds to 0, while 800 ms gives 0 and stays. Because
                // bFirstSeek is static, the first such seek of any player disarms the check for
                // all players until the next prepare.
                bFirstSeek = false;
                long position = mp.getCurrentPosition() / 1000;
                BasePlayer.log.d("===== onSeekComplete curPosition=" + position);
                if (position > 0 && mVideoView != null) {
                    mVideoView.seekTo(0);
                }
            }
        }
    }
}
