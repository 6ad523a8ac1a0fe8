/*
 * Wraps a SurfaceView around one android.media.MediaPlayer at a time: the public control methods
 * only post messages to a main-looper Handler, which opens, starts, pauses, seeks or releases the
 * player in the order the calls were made. Surface callbacks attach and detach the current
 * player's display, and openVideo attaches it at creation if a surface already exists, so surface
 * creation and start may come in either order. Player callbacks go through one MediaListener that
 * wraps the MediaPlayer as an IMediaPlayer and forwards to whichever listeners are set at that
 * moment. getDuration and getCurrentPosition read the volatile player directly from any thread.
 */
package com.quatezo.wmfp.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.TvbzLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video view for BasePlayer, playing with android.media.MediaPlayer. Callers may be on any thread:
 * every call that touches the player or the view is carried out on the main thread, where the
 * player's callbacks also arrive.
 */
public class IVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final TvbzLog sLog = new TvbzLog(IVideoView.class);

    /**
     * Message codes for mHandler; each public control method posts one and handleMessage switches
     * on it.
     */
    private static final class MsgId {
        public static final int Start = 1;
        public static final int Play = 2;
        public static final int Pause = 3;
        public static final int Stop = 4;
        public static final int SeekTo = 5;
    }

    /**
     * The current player, replaced on every start and nulled on stop; volatile so the getters on
     * other threads see the latest reference.
     */
    private volatile MediaPlayer mMediaPlayer = null;
    /**
     * Non-null only while the surface exists; openVideo uses it to attach a player created after
     * surfaceCreated.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Each listener is read once per event by MediaListener, so setting one during playback takes
     * effect from the next event on.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private IMediaPlayer.OnErrorListener mOnErrorListener = null;
    private IMediaPlayer.OnInfoListener mOnInfoListener = null;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;

    public IVideoView(Context context) {
        this(context, null);
    }

    public IVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this registration mSurfaceHolder stays null and the player gets no display.
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    /**
     * Loads and prepares only; playback begins with play(), which BasePlayer calls from onPrepared.
     */
    public void start(String url) {
        // The url travels in msg.obj; two starts in a row both run in order, the later one
        // releasing the earlier player.
        mHandler.sendMessage(mHandler.obtainMessage(MsgId.Start, url));
    }

    public void play() {
        mHandler.sendEmptyMessage(MsgId.Play);
    }

    public void pause() {
        mHandler.sendEmptyMessage(MsgId.Pause);
    }

    public void stop() {
        mHandler.sendEmptyMessage(MsgId.Stop);
    }

    public void seekTo(int ms) {
        // The position in ms travels in arg1; arg2 is unused.
        mHandler.sendMessage(mHandler.obtainMessage(MsgId.SeekTo, ms, 0));
    }

    // ms
    public int getDuration() {
        // Copies the volatile field once so a concurrent stop cannot null it between the check and
        // the call.
        MediaPlayer mp = mMediaPlayer;
        try {
            // Returns 0 with no player, or when the player rejects the call with
            // IllegalStateException.
            return mp != null ? mp.getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    // ms
    public int getCurrentPosition() {
        MediaPlayer mp = mMediaPlayer;
        try {
            return mp != null ? mp.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs on the main thread like handleMessage, so it cannot interleave with openVideo or
        // release.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the display from the destroyed surface; the player is not paused or released
        // here.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    private void openVideo(String url) {
        // Drops any earlier player first, so at most one MediaPlayer exists at a time.
        release();
        // 0 系统播放器, 1/2 IJK软解/硬解: 没有IJK解码器, 都用系统 MediaPlayer 播放
        int playerType = PreferenceUtils.getInstance(getContext()).getInt("MediaPlayerType", 0);
        sLog.d("openVideo(), url=" + url + ", playerType=" + playerType);
        // Undoes the INVISIBLE that stop sets.
        setVisibility(VISIBLE);
        MediaPlayer mp = new MediaPlayer();
        // Published before setup so the getters and surface callbacks see the new player from the
        // moment it exists.
        mMediaPlayer = mp;
        mp.setOnPreparedListener(mMediaListener);
        mp.setOnCompletionListener(mMediaListener);
        mp.setOnErrorListener(mMediaListener);
        mp.setOnInfoListener(mMediaListener);
        mp.setOnBufferingUpdateListener(mMediaListener);
        mp.setOnSeekCompleteListener(mMediaListener);
        // If the surface does not exist yet, surfaceCreated attaches it later.
        if (mSurfaceHolder != null) {
            mp.setDisplay(mSurfaceHolder);
        }
        try {
            mp.setDataSource(url);
            // Returns at once; the outcome arrives later through MediaListener.onPrepared or
            // onError, on the main looper where the player was created.
            mp.prepareAsync();
        } catch (Exception e) {
            sLog.e("openVideo(), meet exception! url=" + url + ", e=" + e.getMessage());
            // A failed setDataSource or prepareAsync goes to the same error listener as playback
            // errors, with what MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO, and the player is
            // then freed.
            mMediaListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            release();
        }
    }

    private void release() {
        // Does nothing when there is no player, so stop and start may be repeated.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Bound to the main looper so every player and view operation runs on the UI thread in posting
     * order, whatever thread called the public method.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MsgId.Start:
                        openVideo((String) msg.obj);
                        break;
                    case MsgId.Stop:
                        // Stop releases the player instead of stopping it, so the next start
                        // builds a new one; the view stays hidden until openVideo shows it again.
                        release();
                        setVisibility(INVISIBLE);
                        break;
                    case MsgId.Play:
                        // Commands that arrive when there is no player are dropped.
                        if (mMediaPlayer != null) mMediaPlayer.start();
                        break;
                    case MsgId.Pause:
                        if (mMediaPlayer != null) mMediaPlayer.pause();
                        break;
                    case MsgId.SeekTo:
                        if (mMediaPlayer != null) mMediaPlayer.seekTo(msg.arg1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                sLog.e("handleMessage(), meet exception! what=" + msg.what + ", e=" + e.getMessage());
            }
        }
    };

    /**
     * Hands the MediaPlayer callbacks on to BasePlayer's listeners with an IMediaPlayer over the
     * same MediaPlayer.
     */
    private final MediaListener mMediaListener = new MediaListener();

    /**
     * One instance serves all six callbacks; each one copies its listener field into a local, so a
     * concurrent set to null cannot slip in between the check and the call.
     */
    private class MediaListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            IMediaPlayer.OnPreparedListener l = mOnPreparedListener;
            if (l != null) l.onPrepared(new MediaPlayerWrapper(mp));
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            IMediaPlayer.OnCompletionListener l = mOnCompletionListener;
            if (l != null) l.onCompletion(new MediaPlayerWrapper(mp));
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            IMediaPlayer.OnErrorListener l = mOnErrorListener;
            // Returns false with no listener, which tells MediaPlayer the error was not handled,
            // so it goes on to call onCompletion.
            return l != null && l.onError(new MediaPlayerWrapper(mp), what, extra);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            IMediaPlayer.OnInfoListener l = mOnInfoListener;
            return l != null && l.onInfo(new MediaPlayerWrapper(mp), what, extra);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            IMediaPlayer.OnBufferingUpdateListener l = mOnBufferingUpdateListener;
            if (l != null) l.onBufferingUpdate(new MediaPlayerWrapper(mp), percent);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            IMediaPlayer.OnSeekCompleteListener l = mOnSeekCompleteListener;
            if (l != null) l.onSeekComplete(new MediaPlayerWrapper(mp));
        }
    }

    /**
     * Holds nothing but the MediaPlayer, so the fresh wrapper made for each event behaves like any
     * other and forwards every call straight through.
     */
    private static final class MediaPlayerWrapper implements IMediaPlayer {
        private final MediaPlayer mMp;

        MediaPlayerWrapper(MediaPlayer mp) {
            mMp = mp;
        }

        @Override
        public void setLooping(boolean looping) {
            mMp.setLooping(looping);
        }

        @Override
        public long getDuration() {
            // Widens MediaPlayer's int milliseconds to long.
            return mMp.getDuration();
        }

        @Override
        public long getCurrentPosition() {
            return mMp.getCurrentPosition();
        }

        @Override
        public boolean isPlaying() {
            return mMp.isPlaying();
        }
    }
}
