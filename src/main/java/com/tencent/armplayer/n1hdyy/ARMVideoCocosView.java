/*
 * Wraps one ARMPlayer at a time for the engine's video. Each source runs openVideo, which releases
 * the old player and makes a new one. openVideo copies the stored config, cache, loop, speed,
 * volume and texture onto the new player and calls prepareAsync. mCurrentState follows what the
 * player has reached, and mTargetState records what the caller last asked for. onPrepared then
 * carries out the pending seek and start. Calls made before a player exists, or while it prepares,
 * are stored and applied later. The error, completion and buffering callbacks update the state
 * before passing the event on.
 */
package com.tencent.armplayer.n1hdyy;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.IMediaDataSource;
import com.tencent.edu.arm.player.proxy.IPlayCache;

import java.io.IOException;

/**
 * The video "view" of the engine: the engine draws the video into its own GL texture, so this is
 * no Android View but the state of one ARMPlayer. Each source opens a new player and prepares it;
 * start, pause and seek asked for before it is prepared are done once it is. Player events come
 * on the main looper with the ARMPlayer as the player.
 */
public class ARMVideoCocosView {
    private static final String TAG = "ARMVideoCocosView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private Context mContext;
    private ARMConfig mConfig = new ARMConfig();
    private IPlayCache mPlayCache;
    private ARMPlayer mMediaPlayer;
    /**
     * The state the player has reached; only PREPARED, PLAYING, PAUSED and COMPLETED count as
     * playback states.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * The state asked for. start() sets PLAYING even before the player is prepared, so onPrepared
     * starts it then.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * A seek asked for before the player is prepared, in ms; 0 means none, so a later seekTo(0)
     * clears an earlier pending seek.
     */
    private long mSeekWhenPrepared;
    private int mCurrentBufferPercentage;
    private boolean mLoopForever;
    private float mSpeed = 1.0f;
    private float mVolume = 1.0f;
    /**
     * 0 means no texture, and openVideo then skips setUnityTexture on the new player.
     */
    private int mTexture;
    private int mTextureWidth;
    private int mTextureHeight;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Resets both states but does not release a player that is already open.
     */
    public void initVideoView(Activity activity) {
        mContext = activity;
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Read only in openVideo, so a new config takes effect with the next source.
     */
    public void setConfig(ARMConfig config) {
        mConfig = config;
    }

    public void setPlayProxy(IPlayCache playCache) {
        mPlayCache = playCache;
    }

    public void setVideoURI(Uri uri) {
        // Either overload replaces the current player and starts preparing a new one.
        openVideo(uri, null);
    }

    public void setVideoURI(IMediaDataSource dataSource) {
        openVideo(null, dataSource);
    }

    /**
     * release(false) keeps mTargetState, so a start() made before or between sources carries over.
     * For example, start() then setVideoURI(uri) begins playback once the new player is prepared.
     * The pending seek and buffer percentage start again at 0 for each source.
     */
    private void openVideo(Uri uri, IMediaDataSource dataSource) {
        release(false);
        mSeekWhenPrepared = 0;
        mCurrentBufferPercentage = 0;
        try {
            // Creating the player loads native code. If that fails, both states become ERROR and
            // mMediaPlayer stays null from release(), so the other calls do nothing.
            mMediaPlayer = new ARMPlayer(Looper.getMainLooper());
        } catch (UnsatisfiedLinkError e) {
            ARMLog.e(TAG, "no player", e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            return;
        }
        // The stored settings are copied to each new player here, because the player from the
        // previous source has already been released.
        mMediaPlayer.setOption(1, "dns_cache_clear", mConfig.dnsCacheClear() ? 1L : 0L);
        mMediaPlayer.setPlayProxy(mPlayCache);
        mMediaPlayer.setLoopForever(mLoopForever);
        mMediaPlayer.setSpeed(mSpeed);
        mMediaPlayer.setVolume(mVolume);
        if (mTexture != 0) {
            mMediaPlayer.setUnityTexture(mTexture, mTextureWidth, mTextureHeight);
        }
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        // Seek-complete, size and info events go straight to the caller's listeners, and those
        // three setters only reach players opened after they are called.
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        try {
            if (dataSource != null) {
                mMediaPlayer.setDataSource(dataSource);
            } else {
                mMediaPlayer.setDataSource(mContext, uri);
            }
            mMediaPlayer.prepareAsync();
            // PREPARING is set only after prepareAsync returns without throwing.
            mCurrentState = STATE_PREPARING;
        } catch (IOException | RuntimeException e) {
            ARMLog.e(TAG, "cannot open " + uri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // A failed open is reported through the same error path as a player error, so the
            // caller's error listener hears of it too.
            mErrorListener.onError(mMediaPlayer, 1, 0);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // PREPARED is set before the caller's listener, the seek and start() run, so all three
            // see a playback state.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // The seek comes before start(), so playback begins at the stored position.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_COMPLETED;
            // Setting the target to COMPLETED drops any pending PLAYING request, so a later
            // prepare does not restart playback by itself.
            mTargetState = STATE_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Returns false when no caller listener is set, so the player treats the error as not
            // handled.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    /**
     * Whether the player is this view's current one.
     */
    public boolean checkMediaPlayer(IMediaPlayer mp) {
        // After stopPlayback or release, mMediaPlayer is null and this returns false for every
        // player, including the one just released.
        return mp != null && mp == mMediaPlayer;
    }

    /**
     * True only once a player exists and has reached PREPARED or a later state.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    /**
     * The target is set on every call, so a start() while preparing is done by onPrepared.
     */
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * The target becomes PAUSED even while preparing, which cancels an earlier start(); in
     * PREPARED or COMPLETED the player is not playing, so only the target changes.
     */
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * While the player is unprepared or absent, the position is kept and onPrepared seeks to it.
     */
    public void seekTo(long msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * Loop, speed and volume are stored for later sources and, when a player exists, applied to it
     * at once.
     */
    public void setLoopForever(boolean loop) {
        mLoopForever = loop;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLoopForever(loop);
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    public long getDuration() {
        // Returns 0 until the player is prepared, and after an error or release.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        // The percentage is the last value from the buffering callback, reset to 0 for each new
        // source.
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    public long getBufferingSpeed() {
        return mMediaPlayer != null ? mMediaPlayer.getBufferingSpeed() : 0;
    }

    /**
     * The engine's texture the video is drawn into; kept for the players of later sources.
     */
    public void setTexturePointer(int width, int height, int texture) {
        mTexture = texture;
        mTextureWidth = width;
        mTextureHeight = height;
        if (mMediaPlayer != null) {
            mMediaPlayer.setUnityTexture(texture, width, height);
        }
    }

    /**
     * Draws the current frame into the texture; called on the engine's GL thread.
     */
    public void doRenderer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.doRenderer();
        }
    }

    public void stopPlayback() {
        // stop() is called before release(), and both states go back to IDLE, so no pending start
        // survives.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Unlike stopPlayback, this resets the player instead of stopping it and keeps the target
     * unless asked. This lets openVideo hand a pending start on to the next source.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * Nothing plays in the background here: the player lives and ends with this view.
     */
    public void stopBackgroundPlay() {
    }

    public static void cleanPlayCacheByUrl(String url) {
        ARMPlayer.cleanPlayCache(url);
    }

    public static void cleanPlayCache() {
        // Passes null in place of a URL.
        ARMPlayer.cleanPlayCache(null);
    }
}
