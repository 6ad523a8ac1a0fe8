/*
 * Stand-in for ijkplayer's IMediaPlayer (not served by any registry): only the listener
 * interfaces and methods that BasePlayer calls. IVideoView implements it over android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    void setLooping(boolean looping);

    long getDuration();

    long getCurrentPosition();

    boolean isPlaying();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
