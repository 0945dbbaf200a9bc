/*
 * Declares the operations a player supports and the listener types it reports events through. The
 * source can be given as a Uri with or without headers, a file descriptor, a path, an array of
 * segment URIs or an IMediaDataSource. The shown AbstractMediaPlayer implements the listener part
 * by storing one listener per event type and calling it from its notify methods. Implementations
 * decide the rest, including how prepareAsync reports back.
 */
package com.tencent.edu.arm.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.edu.arm.player.misc.IMediaDataSource;
import com.tencent.edu.arm.player.misc.ITrackInfo;
import com.tencent.edu.arm.player.proxy.IPlayCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * A media player: one source, prepared asynchronously, with its events reported to listeners.
 */
public interface IMediaPlayer {

    void setDisplay(SurfaceHolder sh);

    void setSurface(Surface surface);

    void setDataSource(Context context, Uri uri) throws IOException;

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setDataSource(FileDescriptor fd) throws IOException;

    void setDataSource(String path);

    /**
     * One source made of several segments, played one after another.
     */
    void setDataSource(String[] uris);

    /**
     * AbstractMediaPlayer throws UnsupportedOperationException here, so only subclasses that
     * override it accept this kind of source.
     */
    void setDataSource(IMediaDataSource mediaDataSource);

    String getDataSource();

    void prepareAsync();

    void start();

    void stop();

    void pause();

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    boolean isPlayable();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();

    void release();

    void reset();

    void setVolume(float leftVolume, float rightVolume);

    void setVolume(float volume);

    float getVolume();

    void setMute(boolean mute);

    boolean getMute();

    void setLoopForever(boolean loop);

    boolean getLoopForever();

    void setLogEnabled(boolean enable);

    void setSpeed(float speed);

    long getBufferingSpeed();

    void setPlayProxy(IPlayCache playCache);

    int getAudioSessionId();

    MediaInfo getMediaInfo();

    /**
     * In AbstractMediaPlayer each setter replaces the single stored listener of its kind, and
     * passing null removes it.
     */
    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnTimedTextListener(OnTimedTextListener listener);

    /**
     * AbstractMediaPlayer implements this by setting all eight stored listeners to null.
     */
    void resetListeners();

    void setAudioStreamType(int streamType);

    void setKeepInBackground(boolean keepInBackground);

    int getVideoSarNum();

    int getVideoSarDen();

    void setWakeMode(Context context, int mode);

    void setLooping(boolean looping);

    boolean isLooping();

    ITrackInfo[] getTrackInfo();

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

    interface OnVideoSizeChangedListener {
        /**
         * Receives the four values given to AbstractMediaPlayer.notifyOnVideoSizeChanged,
         * unchanged.
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        /**
         * The boolean returned here is what AbstractMediaPlayer.notifyOnError hands back to the
         * player; with no listener set, the player gets false.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        /**
         * As with onError, the result is passed back through AbstractMediaPlayer.notifyOnInfo, and
         * is false when no listener is set.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnTimedTextListener {
        void onTimedText(IMediaPlayer mp, String text);
    }
}
