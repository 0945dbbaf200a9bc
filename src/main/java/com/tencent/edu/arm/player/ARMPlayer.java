/*
 * Wraps a native player, whose commands mostly pass straight through, while this side tracks the
 * state native code does not report back. Each setDataSource variant records mDataSource and
 * mPlayLocalFile before handing the source to native code. start, pause, stop and completion drive
 * the wake lock and the surface's keep-screen-on through stayAwake. Native events run on
 * EventHandler, which updates mPlayable, video size and aspect ratio before notifying listeners.
 * The static cache methods act on one process-wide play cache, whose events go to a single static
 * listener. The usual order is construct, set a source, prepareAsync, start, and release last.
 */
package com.tencent.edu.arm.player;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.edu.arm.player.annotations.CalledByNative;
import com.tencent.edu.arm.player.datasource.RawDataSourceProvider;
import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.IMediaDataSource;
import com.tencent.edu.arm.player.misc.ITrackInfo;
import com.tencent.edu.arm.player.proxy.IPlayCache;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The Java side of the native armplayer. Commands go straight to native code. Native code reports
 * back through postEventFromNative with the weak reference it got in native_setup; each event is
 * posted to the looper given to the constructor, where the listeners get this ARMPlayer as the
 * player.
 */
@SuppressWarnings({"unused", "JniMissingFunction"})
public class ARMPlayer extends AbstractMediaPlayer {
    private static final String TAG = "ARMPlayer";

    // Event codes that native code sends as "what"
    protected static final int MEDIA_PREPARED = 1;
    protected static final int MEDIA_PLAYBACK_COMPLETE = 2;
    protected static final int MEDIA_BUFFERING_UPDATE = 3;
    protected static final int MEDIA_SEEK_COMPLETE = 4;
    protected static final int MEDIA_SET_VIDEO_SIZE = 5;
    protected static final int MEDIA_ERROR = 100;
    protected static final int MEDIA_INFO = 200;
    // Unlike the other codes, this one only stores the sample aspect ratio and notifies no
    // listener.
    protected static final int MEDIA_SET_VIDEO_SAR = 10001;

    private final EventHandler mEventHandler;
    private String mDataSource;
    private boolean mPlayLocalFile;
    private boolean mPlayable;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;
    private boolean mMute;
    private boolean mLooping;
    // Separate from mLooping; native looping is on when either flag is set.
    private boolean mLoopForever;
    private IPlayCache mPlayCache;
    private SurfaceHolder mSurfaceHolder;
    private boolean mScreenOnWhilePlaying;
    // True from start until pause, stop, completion, error, reset or release, whether or not a
    // wake lock exists.
    private boolean mStayAwake;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Throws UnsatisfiedLinkError when the native libraries could not be loaded.
     */
    public ARMPlayer(Looper looper) {
        ARMLibLoaderMgr.loadLibrariesOnce(null);
        if (!ARMLibLoaderMgr.loadSoSuccess()) {
            throw new UnsatisfiedLinkError("armplayer libraries not loaded");
        }
        // The handler is built before native_setup, so an event native code posts during setup
        // already has a handler to go to.
        mEventHandler = new EventHandler(this, looper);
        // Native code holds only a weak reference, so the player can be collected, and
        // postEventFromNative drops events once it has been.
        native_setup(new WeakReference<ARMPlayer>(this));
    }

    @Override
    public void setDataSource(String path) {
        mDataSource = path;
        mPlayLocalFile = !path.contains("://") || path.startsWith("file://");
        _setDataSource(path, null, null);
    }

    @Override
    public void setDataSource(String[] uris) {
        // The first segment stands for the whole source; an empty array leaves getDataSource null.
        mDataSource = uris.length > 0 ? uris[0] : null;
        mPlayLocalFile = false;
        _setDataSourceSegments(uris);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        // A descriptor has no path, so getDataSource returns null for it.
        mDataSource = null;
        mPlayLocalFile = true;
        _setDataSourceFd(fd);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        mDataSource = null;
        mPlayLocalFile = true;
        _setDataSource(mediaDataSource);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    /**
     * A file uri plays its path, a content or resource uri plays through the content resolver,
     * any other uri goes to native code with the headers.
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            setDataSource(uri.getPath());
            return;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            // Opened for reading; a resolver that returns null turns into FileNotFoundException.
            android.content.res.AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                throw new FileNotFoundException(uri.toString());
            }
            setDataSource(new RawDataSourceProvider(afd));
            // Set after the call because setDataSource(IMediaDataSource) clears mDataSource;
            // mPlayLocalFile stays true from that call.
            mDataSource = uri.toString();
            return;
        }
        String[] keys = null;
        String[] values = null;
        if (headers != null) {
            // Headers are flattened into parallel arrays where keys[i] pairs with values[i], e.g.
            // {"Referer": "r"} gives ["Referer"] and ["r"]; without headers both stay null.
            keys = headers.keySet().toArray(new String[0]);
            values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = headers.get(keys[i]);
            }
        }
        mDataSource = uri.toString();
        mPlayLocalFile = false;
        _setDataSource(mDataSource, keys, values);
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    public boolean isPlayLocalFile() {
        return mPlayLocalFile;
    }

    @Override
    public void prepareAsync() {
        _prepareAsync();
    }

    @Override
    public void start() {
        // The wake lock and keep-screen-on are taken before native playback starts.
        stayAwake(true);
        _start();
    }

    @Override
    public void stop() {
        stayAwake(false);
        _stop();
    }

    @Override
    public void pause() {
        stayAwake(false);
        _pause();
    }

    @Override
    public void seekTo(long msec) {
        _seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return _isPlaying();
    }

    @Override
    public boolean isPlayable() {
        // Becomes true only on MEDIA_PREPARED and false again on error, reset or release.
        return mPlayable;
    }

    @Override
    public long getCurrentPosition() {
        return _getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return _getDuration();
    }

    @Override
    public long getBufferingSpeed() {
        return _getBufferingSpeed();
    }

    @Override
    public int getAudioSessionId() {
        return _getAudioSessionId();
    }

    /**
     * Pending events are dropped and no listener is called after this.
     */
    @Override
    public void release() {
        stayAwake(false);
        resetListeners();
        mPlayable = false;
        _release();
        // Cleared after _release, so events native code posted while shutting down are dropped
        // too.
        mEventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Back to the state of a new player: no source, no video size, pending events dropped.
     */
    @Override
    public void reset() {
        stayAwake(false);
        _reset();
        // Cleared after _reset for the same reason; volume, mute, looping and mPlayLocalFile are
        // kept.
        mEventHandler.removeCallbacksAndMessages(null);
        mDataSource = null;
        mPlayable = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mVideoSarNum = 0;
        // The size getters report 0 until native code sends a new video size.
        mVideoSarDen = 0;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getVideoSarNum() {
        return mVideoSarNum;
    }

    @Override
    public int getVideoSarDen() {
        return mVideoSarDen;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        applyVolume();
    }

    @Override
    public void setVolume(float volume) {
        setVolume(volume, volume);
    }

    @Override
    public float getVolume() {
        // The mean of both channels, e.g. 0.2 and 0.8 give 0.5; mute does not change it.
        return (mLeftVolume + mRightVolume) / 2;
    }

    @Override
    public void setMute(boolean mute) {
        mMute = mute;
        applyVolume();
    }

    @Override
    public boolean getMute() {
        return mMute;
    }

    private void applyVolume() {
        // Mute sends 0 to native code but keeps the stored volumes, so unmuting restores them.
        _setVolume(mMute ? 0 : mLeftVolume, mMute ? 0 : mRightVolume);
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
        // setLooping(false) still loops while loop-forever is set, though isLooping then reports
        // false.
        _setLoop(mLooping || mLoopForever);
    }

    @Override
    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public void setLoopForever(boolean loop) {
        mLoopForever = loop;
        _setLoop(mLooping || mLoopForever);
    }

    @Override
    public boolean getLoopForever() {
        return mLoopForever;
    }

    @Override
    public void setSpeed(float speed) {
        _setSpeed(speed);
    }

    @Override
    public void setLogEnabled(boolean enable) {
        _setLogEnabled(enable);
    }

    /**
     * Whether playback starts by itself once prepared.
     */
    public void setIsAutoPlay(boolean autoPlay) {
        _setAutoPlay(autoPlay);
    }

    public void setOption(int category, String name, long value) {
        _setOption(category, name, value);
    }

    public void setOption(int category, String name, String value) {
        _setOption(category, name, value);
    }

    public void selectTrack(int track) {
        _setStreamSelected(track, true);
    }

    public void deselectTrack(int track) {
        _setStreamSelected(track, false);
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return null;
    }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mMediaPlayerName = TAG;
        mediaInfo.mDataSource = mDataSource;
        return mediaInfo;
    }

    @Override
    public void setPlayProxy(IPlayCache playCache) {
        mPlayCache = playCache;
    }

    /**
     * Draws the current frame into the texture given by setUnityTexture; call on the GL thread.
     */
    public void doRenderer() {
        _doRenderer();
    }

    public void setUnityTexture(int texturePtr, int width, int height) {
        _setUnityTexture(texturePtr, width, height);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        // A null holder clears the native surface.
        _setVideoSurface(sh != null ? sh.getSurface() : null);
        updateSurfaceScreenOn();
    }

    @Override
    public void setSurface(Surface surface) {
        // A bare Surface has no holder, so keep-screen-on no longer applies to any surface.
        mSurfaceHolder = null;
        _setVideoSurface(surface);
        updateSurfaceScreenOn();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    /**
     * Holds a wake lock of the given mode while playing.
     */
    @Override
    public void setWakeMode(Context context, int mode) {
        // The held state carries over to the new lock, so changing mode mid-playback keeps the
        // device awake.
        boolean washeld = mWakeLock != null && mWakeLock.isHeld();
        if (washeld) {
            mWakeLock.release();
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always added to the requested mode.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, TAG);
        // Not reference counted, so one release frees the lock however many times start acquired
        // it.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            // The lock is touched only on a change of state, so repeated start or pause calls do
            // not acquire or release twice.
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // The screen is kept on only while both asked for and playing; either one false turns
            // it off.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Reports of the play cache: native code downloads a URL given to cacheMedia into the play
     * cache path; a cached URL is then played from its local file.
     */
    public interface OnCacheMediaListener {
        void cacheError(String originOrKey, String url, int error, String reason);

        void cacheBegin(String url);

        void cacheFinish(String url, String completeFilePath);
    }

    // Cache events that native code sends as "what"
    private static final int CACHE_BEGIN = 1;
    private static final int CACHE_FINISH = 2;
    private static final int CACHE_ERROR = 3;

    // One listener serves every player and every cache download; a second call replaces the first.
    private static OnCacheMediaListener sCacheListener;

    public static void enablePlayCache() {
        // Libraries are loaded here because the cache can be enabled before any player is built.
        ARMLibLoaderMgr.loadLibrariesOnce(null);
        _enablePlayCache();
    }

    public static void setPlayCachePath(String path) {
        _setPlayCachePath(path);
    }

    public static void setCacheListener(OnCacheMediaListener listener) {
        sCacheListener = listener;
    }

    /**
     * Downloads the URL into the play cache in the background. The key names it in error reports;
     * null names it by the URL.
     */
    public static void cacheMedia(String url, String key) {
        _cacheMedia(url, key);
    }

    public static boolean isMediaCached(String url) {
        return _isMediaCached(url);
    }

    /**
     * Deletes the cached file of the URL, or every cached file when the URL is null.
     */
    public static void cleanPlayCache(String url) {
        _cleanPlayCache(url);
    }

    @CalledByNative
    private static void onCacheEventFromNative(int what, String originOrKey, String url, int error, String info) {
        // Read once into a local so the null check and the call see the same listener if another
        // thread replaces it.
        OnCacheMediaListener listener = sCacheListener;
        if (listener == null) {
            return;
        }
        if (what == CACHE_BEGIN) {
            listener.cacheBegin(url);
        } else if (what == CACHE_FINISH) {
            // For a finished download the info string carries the completed file path.
            listener.cacheFinish(url, info);
        } else if (what == CACHE_ERROR) {
            // For an error the info string carries the reason.
            listener.cacheError(originOrKey, url, error, info);
        }
    }

    private static native void _enablePlayCache();

    private static native void _setPlayCachePath(String path);

    private static native void _cacheMedia(String url, String key);

    private static native boolean _isMediaCached(String url);

    private static native void _cleanPlayCache(String url);

    private native void native_setup(Object weakThis);

    private native void _setDataSource(String path, String[] keys, String[] values);

    private native void _setDataSourceSegments(String[] uris);

    private native void _setDataSourceFd(FileDescriptor fd) throws IOException;

    private native void _setDataSource(IMediaDataSource mediaDataSource);

    private native void _prepareAsync();

    private native void _start();

    private native void _stop();

    private native void _pause();

    private native void _seekTo(long msec);

    private native boolean _isPlaying();

    private native long _getCurrentPosition();

    private native long _getDuration();

    private native long _getBufferingSpeed();

    private native int _getAudioSessionId();

    private native void _release();

    private native void _reset();

    private native void _setVolume(float leftVolume, float rightVolume);

    private native void _setLoop(boolean loop);

    private native void _setSpeed(float speed);

    private native void _setLogEnabled(boolean enable);

    private native void _setAutoPlay(boolean autoPlay);

    private native void _setOption(int category, String name, long value);

    private native void _setOption(int category, String name, String value);

    private native void _setStreamSelected(int stream, boolean select);

    private native void _setVideoSurface(Surface surface);

    private native void _doRenderer();

    private native void _setUnityTexture(int texturePtr, int width, int height);

    /**
     * Called from native code when an event happens: the event is posted to the player's looper.
     */
    @CalledByNative
    private static void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj) {
        // Events from native code after setup carry the weak reference given to native_setup.
        if (weakThiz == null) {
            return;
        }
        ARMPlayer player = (ARMPlayer) ((WeakReference) weakThiz).get();
        // The player has been collected, so there is no handler to post to.
        if (player == null) {
            return;
        }
        // The native values travel unchanged as the message's what, arg1, arg2 and obj.
        Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        player.mEventHandler.sendMessage(m);
    }

    /**
     * Called from native code to forward a native log line to ARMLog, by Android log priority.
     */
    @CalledByNative
    private static void onNativeLog(Object weakThiz, int level, String tag, byte[] msg) {
        // Decoded with the platform default charset.
        String message = new String(msg);
        // Android priorities run VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6, ASSERT 7: 2 and 3 go
        // to d, 6 and above to e.
        if (level <= Log.DEBUG) {
            ARMLog.d(tag, message);
        } else if (level <= Log.INFO) {
            ARMLog.i(tag, message);
        } else if (level <= Log.WARN) {
            ARMLog.w(tag, message);
        } else {
            ARMLog.e(tag, message);
        }
    }

    // Holds the player weakly, so queued messages do not keep a dropped player alive.
    private static class EventHandler extends Handler {
        private final WeakReference<ARMPlayer> mWeakPlayer;

        EventHandler(ARMPlayer player, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<ARMPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            ARMPlayer player = mWeakPlayer.get();
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MEDIA_PREPARED:
                    // Set before listeners run, so an onPrepared listener already sees isPlayable
                    // true.
                    player.mPlayable = true;
                    player.notifyOnPrepared();
                    break;
                case MEDIA_PLAYBACK_COMPLETE:
                    // Completion releases the wake lock and keep-screen-on, as pause does.
                    player.stayAwake(false);
                    player.notifyOnCompletion();
                    break;
                case MEDIA_BUFFERING_UPDATE:
                    player.notifyOnBufferingUpdate(msg.arg1);
                    break;
                case MEDIA_SEEK_COMPLETE:
                    player.notifyOnSeekComplete();
                    break;
                case MEDIA_SET_VIDEO_SAR:
                    player.mVideoSarNum = msg.arg1;
                    // Only stored, so native code must send the ratio before the size for
                    // onVideoSizeChanged to carry current values.
                    player.mVideoSarDen = msg.arg2;
                    break;
                case MEDIA_SET_VIDEO_SIZE:
                    player.mVideoWidth = msg.arg1;
                    player.mVideoHeight = msg.arg2;
                    player.notifyOnVideoSizeChanged(player.mVideoWidth, player.mVideoHeight, player.mVideoSarNum, player.mVideoSarDen);
                    break;
                case MEDIA_ERROR:
                    ARMLog.e(TAG, "Error (%d,%d)", msg.arg1, msg.arg2);
                    // After an error the player is no longer playable until a new prepare
                    // succeeds.
                    player.mPlayable = false;
                    player.stayAwake(false);
                    // An error that no listener handles ends playback like a completion.
                    if (!player.notifyOnError(msg.arg1, msg.arg2)) {
                        player.notifyOnCompletion();
                    }
                    break;
                case MEDIA_INFO:
                    player.notifyOnInfo(msg.arg1, msg.arg2);
                    break;
                default:
                    // Unknown codes are logged and otherwise ignored.
                    ARMLog.e(TAG, "Unknown message type %d", msg.what);
                    break;
            }
        }
    }
}
