/*
 * Wraps one ARMPlayer so that every state-changing call runs on a single background HandlerThread
 * rather than the caller's thread. Each public command checks that the thread is still alive,
 * packs its arguments into a Message (boxed values or small holder objects), and posts it.
 * PlayerHandler unpacks the message and calls the matching private do* method, which null-checks
 * the player, forwards the call and logs any exception instead of throwing it. Getters and a few
 * setters skip the queue and read the volatile mediaPlayer field directly, returning 0, false or
 * null until the player has been created. Because one thread drains the queue in FIFO order, the
 * create message posted by the constructor runs before any later command, and commands run in the
 * order they were sent.
 */
package com.tencent.edu.arm.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.IMediaDataSource;
import com.tencent.edu.arm.player.misc.ITrackInfo;
import com.tencent.edu.arm.player.proxy.IPlayCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Callers see the IMediaPlayer-style API of AbstractMediaPlayer, but queued commands take effect
 * later on the playback thread. A getter called right after a setter may still see the old state.
 */
public class AsyncArmPlayer extends AbstractMediaPlayer {
    private static final String TAG = "AsyncArmPlayer";
    private Handler mUiHandler;

    /**
     * Kept here so that initPlayer can apply it when the player is built. setIsAutoPlay also
     * pushes it straight to an existing player.
     */
    private boolean mIsAutoPlay;
    /**
     * Sent to the player as option category 1, "dns_cache_clear", with value 1L for true and 0L
     * for false. This happens in doSetOption at creation and in setDnsCacheClear afterwards.
     */
    private boolean mDnsCacheClear;
    /**
     * Written only on the playback thread, by initPlayer and releaseMediaPlayer, but read from
     * caller threads by the getters. volatile makes the new reference visible across threads.
     * Readers copy it into a local so that a concurrent release cannot null it between the check
     * and the call.
     */
    private volatile ARMPlayer mediaPlayer;

    /**
     * These constants travel in Message.what and select the branch in PlayerHandler.handleMessage.
     * Values 40 to 49 cover listener registration and the cache proxy.
     */
    private static final int MSG_CTRL_CREATE                    = 1;    // 初始化播放器
    private static final int MSG_CTRL_SET_DATASOURCE            = 2;    // 设置数据源
    private static final int MSG_CTRL_PREPARE_ASYNC             = 3;    // 预加载数据
    private static final int MSG_CTRL_START                     = 4;    // 开始播放
    private static final int MSG_CTRL_PLAYING                   = 5;    // 播放控制，播放/停止

    private static final int MSG_CTRL_PAUSE                     = 6;    // 播放控制，暂停
    private static final int MSG_CTRL_STOP                      = 7;    // 停止播放
    private static final int MSG_CTRL_SEEK                      = 8;    // seek控制

    private static final int MSG_CTRL_RELEASE                   = 9;    // 播放控制
    private static final int MSG_CTRL_RETRY                     = 10;   // 播放控制
    private static final int MSG_CTRL_SELECT_TRACK              = 11;   // 选择Track
    private static final int MSG_CTRL_DESELECT_TRACK            = 12;   // 取消选择Track

    private static final int MSG_CTRL_SET_SCREEN_ON             = 13;   // 设置屏幕保持常亮
    private static final int MSG_CTRL_SET_VOLUME                = 14;   // 设置音量大小
    private static final int MSG_CTRL_SET_OPTION                = 15;   // 设置配置参数

    private static final int MSG_CTRL_SET_DISPLAY               = 16;   // 设置显示控件
    private static final int MSG_CTRL_SET_WAKEMODE              = 17;   // 设置唤醒模式
    private static final int MSG_CTRL_SET_LOOPING               = 18;   // 设置循环播放

    private static final int MSG_CTRL_SET_SPEED                 = 19;   // 设置播放倍数
    /**
     * Carries a String[] of URIs, handled by doSetDataSource(String[]). It is kept apart from
     * MSG_CTRL_SET_DATASOURCE, which dispatches on the single object's type.
     */
    private static final int MSG_CTRL_SET_MP4_DATASOURCE        = 20;
    /**
     * 注册listener
     */
    private static final int MSG_CTRL_SET_PREPARED_LISTENER         = 40;   // 设置预加载listener
    private static final int MSG_CTRL_SET_COMPLETION_LISTENER       = 41;   // 设置完成listener
    private static final int MSG_CTRL_SET_BUFFERINGUPDATE_LISTENER  = 42;   // 设置缓存更新listener

    private static final int MSG_CTRL_SET_SEEKCOMPLETE_LISTENER     = 43;   // 设置seek完成listener
    private static final int MSG_CTRL_SET_VIDEOSIZECHANGED_LISTENER = 44;   // 设置视频大小变化listener
    private static final int MSG_CTRL_SET_ERROR_LISTENER            = 45;   // 设置错误listener
    private static final int MSG_CTRL_SET_INFO_LISTENER             = 46;   // 设置信息listener
    private static final int MSG_CTRL_SET_TIMEDTEXT_LISTENER        = 47;   // 设置字幕listener
    /**
     * 注册listener end
     */

    private static final int MSG_CTRL_SET_RESET_LISTENER        = 48;   // 重置listener

    private static final int MSG_CTRL_SET_PLAY_PROXY        = 49;   // 设置缓存代理

    /**
     * The one thread that executes every queued command. Its liveness is what checkHandlerValid
     * tests, and doRelease ends it with quit().
     */
    private final HandlerThread mInternalPlaybackThread = new HandlerThread("AsyncArm:Handler", Process.THREAD_PRIORITY_AUDIO);
    private          Handler    handler;

    /**
     * Set on the playback thread by doRelease and read from any thread by isReleased, hence
     * volatile.
     */
    private volatile boolean   released;

    /**
     * The thread has to be started before getLooper() is called, because getLooper waits for the
     * looper to exist. Posting MSG_CTRL_CREATE first puts player construction ahead of every
     * command a caller can send.
     */
    public AsyncArmPlayer() {
        mUiHandler = new Handler(Looper.getMainLooper());
        mIsAutoPlay = true;
        mDnsCacheClear = true;
        mInternalPlaybackThread.start();
        // Only a weak reference is handed to the handler, so the handler and its thread do not
        // keep this wrapper reachable.
        handler = new PlayerHandler(mInternalPlaybackThread.getLooper(), new WeakReference<AsyncArmPlayer>(this));
        // 异步创建mediaplayer，里面可能会执行so载入
        handler.obtainMessage(MSG_CTRL_CREATE).sendToTarget();
    }

    // Message: 1
    private void initPlayer() {
        // Discards any earlier player before building a new one, so a second create message
        // replaces the instance instead of leaving the old one unreleased.
        releaseMediaPlayer();
        ARMLog.d(TAG, "createMediaPlayer");

        // The player is given the main looper, not the playback looper, so whatever ARMPlayer does
        // with that looper is tied to the UI thread.
        mediaPlayer = new ARMPlayer(Looper.getMainLooper());

        // Replays the flags stored before creation, so values set through setIsAutoPlay or
        // setDnsCacheClear while the create message was still queued are not lost.
        doSetOption();
    }

    private void doSetOption() {
        mediaPlayer.setIsAutoPlay(mIsAutoPlay);
        // Same encoding as in setDnsCacheClear: category 1, true becomes 1L and false becomes 0L.
        mediaPlayer.setOption(1, "dns_cache_clear", mDnsCacheClear ? 1L : 0L);
    }

    // Message: 2
    private void doSetDataSource(IMediaDataSource dataSource) {
        // Failures are logged and swallowed, so the caller of setDataSource is never told that the
        // source was rejected. If the player was never created, the call is dropped without a log
        // entry.
        ARMLog.i(TAG, "doSetDataSource, path");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(dataSource);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    // Message: 2
    private void doSetDataSource(String path) {
        ARMLog.i(TAG, "doSetDataSource, path");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(path);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    // Message: 20
    private void doSetDataSource(String[] uris) {
        // Reached only through MSG_CTRL_SET_MP4_DATASOURCE, after PlayerHandler has confirmed that
        // the payload is a String[].
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doSetDataSourceMp4, dataSource");
            try {
                mediaPlayer.setDataSource(uris);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSourceMp4 with datasource error", e);
            }
        }
    }

    // Message: 2
    private void doSetDataSource(FileDescriptor fileDescriptor) {
        ARMLog.i(TAG, "doSetDataSource, fd");
        if (mediaPlayer != null) {
            // Unlike the other overloads, this path can raise IOException, and it is caught along
            // with the argument and state errors.
            try {
                mediaPlayer.setDataSource(fileDescriptor);
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    // Message: 2, private function
    private void doSetDataSource(DataSourceMessage message) {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doSetDataSource, dataSource");
            try {
                // The headers may be null when the request came from the two-argument
                // setDataSource(Context, Uri).
                mediaPlayer.setDataSource(message.context, message.uri, message.headers);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    // Message: 3
    private void doPrepareAsync() {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doPrepareAsync");
            try {
                // An IllegalStateException, for example when no data source was accepted earlier,
                // only produces a log entry.
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doPrepareAsync error", e);
            }
        }
    }

    // Message: 4
    private void doStart() {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doStart");
            try {
                // Runs after every earlier queued command, so a start sent after setDataSource and
                // prepareAsync reaches the player in that order.
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doStart error", e);
            }
        }
    }

    // Message: 6
    private void doPause() {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doPause");
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doPause error", e);
            }
        }
    }

    // Message: 7
    private void doStop() {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doStop");
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doStop error", e);
            }
        }
    }

    // Message: 8
    private void doSeekTo(long time) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSeekTo:%d", time);
            try {
                // Failures here are logged at debug level with only the exception message. The
                // other commands log at error level with the full exception.
                mediaPlayer.seekTo(time);
            } catch (IllegalStateException e) {
                ARMLog.d(TAG, "seekTo:%d error:%s", time, e.getMessage());
            }
        }
    }

    // Message: 9
    private void doRelease() {
        // Protects against a second release message that was already queued before the first one
        // quit the looper.
        if (released) {
            ARMLog.w(TAG, "had released");
            return;
        }
        ARMLog.d(TAG, "doRelease");

        // Quitting drops every message still queued behind this one, so commands sent after
        // release() are discarded. The current message still completes, which lets the flag update
        // and the player release below run.
        mInternalPlaybackThread.quit();
        // Set before the player is released, so isReleased reports true while ARMPlayer.release is
        // still running.
        released = true;

        releaseMediaPlayer();
    }

    // private function
    private void releaseMediaPlayer() {
        // Shared by initPlayer and doRelease. Nulling the field afterwards makes every later do*
        // call and getter see the absence of a player.
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "releaseMediaPlayer");
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Message: 11
    private void doSelectTrack(int track) {
        if (mediaPlayer != null) {
            mediaPlayer.selectTrack(track);
        }
    }

    // Message: 12
    private void doDeselectTrack(int track) {
        if (mediaPlayer != null) {
            mediaPlayer.deselectTrack(track);
        }
    }

    public void doRenderer(){
        // Runs on the caller's thread rather than through the queue, so it reads a local copy of
        // the volatile field.
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            player.doRenderer();
        }
    }

    // Message: 13
    private void doSetScreenOnWhilePlaying(boolean screenOn) {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doSetScreenOnWhilePlaying");
            mediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    private float doGetVolume() {
        // Returns 0.0f when no player exists, whether it was not yet created, failed to load, or
        // was released.
        float volume = 0.0f;
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            volume = player.getVolume();
        }
        return volume;
    }

    private void doSetVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }
    }

    // Message: 14
    private void doSetVolume(Map map) {
        if (mediaPlayer != null) {
            // The map comes from setVolume(float, float), which stores boxed Float values under
            // "left" and "right". The casts unbox them, so a missing key would fail here on the
            // playback thread.
            float left  = (float) map.get("left");
            float right = (float) map.get("right");
            mediaPlayer.setVolume(left, right);
        }
    }

    // Message: 15
    private void doSetOption(OptionMessage optionMessage) {
        if (mediaPlayer == null) {
            return;
        }

        // Only String and Long values reach the player. setOption(long) autoboxes to Long, so both
        // public setOption overloads are covered, and any other value type is silently ignored.
        if (optionMessage.optionValue instanceof String) {
            mediaPlayer.setOption(optionMessage.optionType, optionMessage.optionName, (String) optionMessage.optionValue);
        } else if (optionMessage.optionValue instanceof Long) {
            mediaPlayer.setOption(optionMessage.optionType, optionMessage.optionName, (Long) optionMessage.optionValue);
        }
    }

    // Message: 16
    private void doSetDisplay(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetDisplay");
            // A null holder reaches this method both from setDisplay(null) and from
            // setSurface(null), because PlayerHandler sends any null payload here.
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    // Message: 16
    private void doSetSurface(Surface surface) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetSurface");
            mediaPlayer.setSurface(surface);
        }
    }

    // Message: 17
    private void doSetWakeMode(WakeModeMessage wakeModeMessage) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetWakeMode");
            mediaPlayer.setWakeMode(wakeModeMessage.context, wakeModeMessage.wakeMode);
        }
    }

    private boolean doGetLoopForever() {
        // Reads the player directly on the caller's thread and defaults to false when none exists.
        boolean loopForever = false;

        ARMPlayer player = mediaPlayer;
        if (player != null) {
            loopForever = player.getLoopForever();
        }

        return loopForever;
    }

    private void doSetLoopForever(boolean loop) {
        // Called synchronously from setLoopForever. If the player is not yet created, the setting
        // is dropped rather than stored.
        if (mediaPlayer != null) {
            mediaPlayer.setLoopForever(loop);
        }
    }

    // Message: 18
    private void doSetLooping(boolean looping) {
        // Queued path, used by setLooping. It is separate from the synchronous loop-forever
        // setting above.
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetLooping");
            mediaPlayer.setLooping(looping);
        }
    }

    // Message: 19
    private void doSetSpeed(float speed) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetSpeed:%s", speed);
            mediaPlayer.setSpeed(speed);
        }
    }

    /**
     * 注册listener
     *
     * @param listener
     */
    // Message: 40
    private void doSetOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        if (mediaPlayer != null) {
            // Each listener method replaces the registration on the current player only. A player
            // built later by another create message would not inherit it.
            mediaPlayer.setOnPreparedListener(listener);
        }
    }

    // Message: 41
    private void doSetOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(listener);
        }
    }

    // Message: 42
    private void doSetOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    // Message: 43
    private void doSetOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(listener);
        }
    }

    // Message: 44
    private void doSetOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnVideoSizeChangedListener(listener);
        }
    }

    // Message: 45
    private void doSetOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(listener);
        }
    }

    // Message: 46
    private void doSetOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(listener);
        }
    }

    // Message: 47
    private void doSetOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnTimedTextListener(listener);
        }
    }
    // Message: 48
    private void doResetListeners() {
        if (mediaPlayer != null) {
            // Queued like the other commands, so it takes effect after any listener registrations
            // sent before it.
            mediaPlayer.resetListeners();
        }
    }

    // Message: 49
    private void doSetPlayProxy(IPlayCache playCache) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetPlayProxy");
            // Must arrive before whatever in the player uses the proxy. Queue order is the only
            // ordering guarantee this wrapper provides.
            mediaPlayer.setPlayProxy(playCache);
        }
    }

    private boolean doGetMute() {
        // Synchronous read on the caller's thread. It returns false when no player exists, so "not
        // muted" and "no player" look the same.
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.getMute();
        }
        return false;
    }

    private void doSetMute(boolean mute) {
        if (mediaPlayer != null) {
            mediaPlayer.setMute(mute);
        }
    }

    /**
     * May return null while the create message is still pending, after a failed library load, or
     * after release.
     */
    public ARMPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean checkMediaPlayer(IMediaPlayer iMediaPlayer) {
        // Identity comparison, so it is true only when both references point to the same ARMPlayer
        // instance. If no player exists and null is passed, it also returns true.
        return mediaPlayer == iMediaPlayer;
    }

    private boolean checkHandlerValid() {
        // The looper thread stays alive from construction until doRelease's quit() lets it finish.
        // After that, every sender that calls this method returns without posting.
        boolean isValid = handler.getLooper().getThread().isAlive();
        if (!isValid) {
            ARMLog.e(TAG, "handler is not valid");
        }
        return isValid;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////////************************************************************************************
    static class PlayerHandler extends Handler {
        /**
         * If the wrapper has been garbage-collected, incoming messages are logged and ignored.
         */
        private WeakReference<AsyncArmPlayer> playerRef;

        public PlayerHandler(Looper looper, WeakReference<AsyncArmPlayer> ref) {
            super(looper);
            playerRef = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs only on the playback thread, so every do* method it calls is serialized with
            // the others.
            ARMLog.d(TAG, "async handle msg:%d", msg.what);
            AsyncArmPlayer asyncArmPlayer = playerRef.get();
            if (asyncArmPlayer == null) {
                ARMLog.w(TAG, "asyncArmPlayer is null");
                return;
            }

            // Release is handled before anything else, and a second release becomes a no-op once
            // the released flag is set.
            if (msg.what == MSG_CTRL_RELEASE) {
                if (!asyncArmPlayer.isReleased()) {
                    removeCallbacks(null);
                    asyncArmPlayer.doRelease();
                }
                return;
            }

            // Create bypasses the switch so that a native-library load failure can be caught in
            // one place.
            if (msg.what == MSG_CTRL_CREATE) {
                removeCallbacks(null);
                try {
                    asyncArmPlayer.initPlayer();
                } catch (UnsatisfiedLinkError ule) {
                    ARMLog.w(TAG, "UnsatisfiedLinkError:", ule);
                }
                return;
            }

            switch (msg.what) {
                case MSG_CTRL_SET_DATASOURCE:
                    // Dispatches by payload type in this order. A null payload, such as from
                    // setDataSource((String) null), matches no branch and is dropped.
                    if (msg.obj instanceof DataSourceMessage) {
                        asyncArmPlayer.doSetDataSource((DataSourceMessage) msg.obj);
                    } else if (msg.obj instanceof FileDescriptor) {
                        asyncArmPlayer.doSetDataSource((FileDescriptor) msg.obj);
                    } else if (msg.obj instanceof String) {
                        asyncArmPlayer.doSetDataSource((String) msg.obj);
                    } else if (msg.obj instanceof IMediaDataSource) {
                        asyncArmPlayer.doSetDataSource((IMediaDataSource) msg.obj);
                    }

                    break;
                case MSG_CTRL_PREPARE_ASYNC:
                    asyncArmPlayer.doPrepareAsync();
                    break;
                case MSG_CTRL_START:
                    asyncArmPlayer.doStart();
                    break;
                case MSG_CTRL_PAUSE:
                    asyncArmPlayer.doPause();
                    break;
                case MSG_CTRL_STOP:
                    asyncArmPlayer.doStop();
                    break;
                case MSG_CTRL_SEEK:
                    // The payload is the Long that seekTo autoboxed, so this unboxing cast is safe
                    // for values sent by seekTo.
                    asyncArmPlayer.doSeekTo((long)msg.obj);
                    break;
                case MSG_CTRL_DESELECT_TRACK:
                    // selectTrack and deselectTrack autobox their int into an Integer, which is
                    // unboxed here.
                    asyncArmPlayer.doDeselectTrack((int)msg.obj);
                    break;
                case MSG_CTRL_SELECT_TRACK:
                    asyncArmPlayer.doSelectTrack((int)msg.obj);
                    break;
                case MSG_CTRL_SET_SCREEN_ON:
                    // Boolean, Map and Float payloads are type-checked first, so a wrong or null
                    // payload is skipped rather than causing a ClassCastException.
                    if (msg.obj instanceof Boolean) {
                        asyncArmPlayer.doSetScreenOnWhilePlaying((boolean)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_VOLUME:
                    if (msg.obj instanceof Map) {
                        asyncArmPlayer.doSetVolume((Map)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_WAKEMODE:
                    if (msg.obj instanceof WakeModeMessage) {
                        asyncArmPlayer.doSetWakeMode((WakeModeMessage)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_OPTION:
                    if (msg.obj instanceof OptionMessage) {
                        asyncArmPlayer.doSetOption((OptionMessage)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_DISPLAY:
                    // Handled first because instanceof is false for null. Clearing either a holder
                    // or a surface both end up in doSetDisplay(null).
                    if (msg.obj == null) {
                        asyncArmPlayer.doSetDisplay(null);
                    } else if (msg.obj instanceof SurfaceHolder) {
                        asyncArmPlayer.doSetDisplay((SurfaceHolder) msg.obj);
                    } else if (msg.obj instanceof Surface) {
                        asyncArmPlayer.doSetSurface((Surface) msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_LOOPING:
                    if (msg.obj instanceof Boolean) {
                        asyncArmPlayer.doSetLooping((boolean)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_SPEED:
                    if (msg.obj instanceof Float) {
                        asyncArmPlayer.doSetSpeed((float)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_MP4_DATASOURCE:
                    if (msg.obj instanceof String[]) {
                        asyncArmPlayer.doSetDataSource((String[])msg.obj);
                    }
                    break;
                /**
                 * 注册listener
                 */
                case MSG_CTRL_SET_PREPARED_LISTENER:
                    // instanceof is false for null, so passing a null listener to any
                    // setOn*Listener is dropped here and does not unregister anything.
                    if (msg.obj instanceof IMediaPlayer.OnPreparedListener) {
                        asyncArmPlayer.doSetOnPreparedListener((IMediaPlayer.OnPreparedListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_COMPLETION_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnCompletionListener) {
                        asyncArmPlayer.doSetOnCompletionListener((IMediaPlayer.OnCompletionListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_BUFFERINGUPDATE_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnBufferingUpdateListener) {
                        asyncArmPlayer.doSetOnBufferingUpdateListener((IMediaPlayer.OnBufferingUpdateListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_SEEKCOMPLETE_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnSeekCompleteListener) {
                        asyncArmPlayer.doSetOnSeekCompleteListener((IMediaPlayer.OnSeekCompleteListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_VIDEOSIZECHANGED_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnVideoSizeChangedListener) {
                        asyncArmPlayer.doSetOnVideoSizeChangedListener((IMediaPlayer.OnVideoSizeChangedListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_ERROR_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnErrorListener) {
                        asyncArmPlayer.doSetOnErrorListener((IMediaPlayer.OnErrorListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_INFO_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnInfoListener) {
                        asyncArmPlayer.doSetOnInfoListener((IMediaPlayer.OnInfoListener)msg.obj);
                    }
                    break;
                case MSG_CTRL_SET_TIMEDTEXT_LISTENER:
                    if (msg.obj instanceof IMediaPlayer.OnTimedTextListener) {
                        asyncArmPlayer.doSetOnTimedTextListener((IMediaPlayer.OnTimedTextListener)msg.obj);
                    }
                    break;
                // Has no payload. It is the queued path that reaches ARMPlayer.resetListeners.
                case MSG_CTRL_SET_RESET_LISTENER:
                    asyncArmPlayer.doResetListeners();
                    break;
                case MSG_CTRL_SET_PLAY_PROXY:
                    if (msg.obj instanceof IPlayCache) {
                        asyncArmPlayer.doSetPlayProxy((IPlayCache) msg.obj);
                    }
                    break;
                /**
                 * 注册listener end
                 */
                default:
                    break;

            }
        }
    }

    // Message data structure
    class DataSourceMessage {
        /**
         * Bundles the three arguments of setDataSource(Context, Uri, Map), because a Message
         * carries only one obj. The headers may be null.
         */
        public Context             context;
        public Uri                 uri;
        public Map<String, String> headers;

        public DataSourceMessage(Context context, Uri uri, Map<String, String> headers) {
            this.context = context;
            this.uri = uri;
            this.headers = headers;
        }
    }

    // Message data structure
    class WakeModeMessage {
        /**
         * Holds both setWakeMode arguments for the single Message.obj slot.
         */
        public Context context;
        public int     wakeMode;

        public WakeModeMessage(Context context, int mode) {
            this.context = context;
            this.wakeMode = mode;
        }
    }

    // Message data structure
    class OptionMessage {
        /**
         * optionValue is either a boxed Long or a String, and doSetOption dispatches on which one
         * it is.
         */
        public int    optionType;
        public String optionName;
        public Object optionValue;

        OptionMessage(int type, String name, Object value) {
            optionType = type;
            optionName = name;
            optionValue = value;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void pause() {
        // Every queued public command follows this pattern: log, stop if the playback thread has
        // ended, otherwise post and return at once without waiting for the player.
        ARMLog.i(TAG, "pause");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_PAUSE).sendToTarget();
    }

    @Override
    public void prepareAsync() {
        ARMLog.i(TAG, "prepareAsync");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_PREPARE_ASYNC).sendToTarget();
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        ARMLog.i(TAG, "setDataSource, context and uri");
        // Passes null headers, which travel inside DataSourceMessage unchanged to ARMPlayer.
        setDataSource(context, uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        ARMLog.i(TAG, "setDataSource, context, uri and headers");
        if (!checkHandlerValid()) {
            return;
        }
        DataSourceMessage dataSourceMessage = new DataSourceMessage(context, uri, headers);
        handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, dataSourceMessage).sendToTarget();
    }

    @Override
    public void setDataSource(IMediaDataSource dataSource) {
        ARMLog.i(TAG, "setDataSource, mediaDataSource");
        if (!checkHandlerValid()) {
            return;
        }
        // The object is queued as is, and PlayerHandler tells it apart from the other source types
        // with instanceof.
        handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, dataSource).sendToTarget();
    }

    @Override
    public void start() {
        ARMLog.d(TAG, "start");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_START).sendToTarget();
    }

    @Override
    public void stop() {
        ARMLog.d(TAG, "stop");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_STOP).sendToTarget();
    }

    @Override
    public void release() {
        ARMLog.d(TAG, "release");
        if (!checkHandlerValid()) {
            return;
        }
        // Only posts the request. The player is released later on the playback thread, so
        // isReleased stays false until that message runs.
        handler.obtainMessage(MSG_CTRL_RELEASE).sendToTarget();
    }

    @Override
    public void reset() {
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        ARMLog.d(TAG, "setDisplay");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_DISPLAY, sh).sendToTarget();
    }

    @Override
    public void setSurface(Surface surface) {
        ARMLog.d(TAG, "setSurface");
        if (!checkHandlerValid()) {
            return;
        }
        // Shares the display message code with setDisplay. PlayerHandler separates Surface from
        // SurfaceHolder by type.
        handler.obtainMessage(MSG_CTRL_SET_DISPLAY, surface).sendToTarget();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        ARMLog.i(TAG, "setScreenOnWhilePlaying");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_SCREEN_ON, screenOn).sendToTarget();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        ARMLog.d(TAG, "setWakeMode");
        // The holder is built before the liveness check, so it is simply discarded when the thread
        // has ended.
        WakeModeMessage wakeModeMessage = new WakeModeMessage(context, mode);
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_WAKEMODE, wakeModeMessage).sendToTarget();
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    @Override
    public int getVideoWidth() {
        // Size and aspect getters read the player synchronously and return 0 when none exists.
        // They are not ordered after queued commands such as setDataSource.
        int ret = 0;
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            ret = player.getVideoWidth();
        }
        return ret;
    }

    @Override
    public int getVideoHeight() {
        int ret = 0;
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            ret = player.getVideoHeight();
        }
        return ret;
    }

    @Override
    public int getVideoSarNum() {
        int ret = 0;
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            ret = player.getVideoSarNum();
        }
        return ret;
    }

    @Override
    public int getVideoSarDen() {
        int ret = 0;
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            ret = player.getVideoSarDen();
        }
        return ret;
    }

    @Override
    public boolean isPlaying() {
        // Read directly and not queued, so right after start() this can still be false until the
        // start message has run.
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public boolean isPlayable() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.isPlayable();
        }
        return false;
    }

    @Override
    public void seekTo(long msec) {
        ARMLog.d(TAG, "seekTo:%d", msec);
        if (!checkHandlerValid()) {
            return;
        }
        // msec is autoboxed to Long for Message.obj and unboxed again in PlayerHandler.
        handler.obtainMessage(MSG_CTRL_SEEK,msec).sendToTarget();
    }

    public void selectTrack(int track) {
        if (!checkHandlerValid()) {
            return;
        }
        // track is autoboxed to Integer, and PlayerHandler casts it back with (int).
        handler.obtainMessage(MSG_CTRL_SELECT_TRACK, track).sendToTarget();
    }

    public void deselectTrack(int track) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_DESELECT_TRACK, track).sendToTarget();
    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 when no player exists, so a zero position is ambiguous before creation and
        // after release.
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.getAudioSessionId();
        }
        return 0;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            // Returns null, not an empty array, when no player exists, so callers need a null
            // check.
            return player.getTrackInfo();
        }
        return null;
    }

    @Override
    public MediaInfo getMediaInfo() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.getMediaInfo();
        }
        return null;
    }

    @Override
    public long getBufferingSpeed() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.getBufferingSpeed();
        }
        return 0;
    }

    @Override
    public boolean isLooping() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.isLooping();
        }
        return false;
    }

    @Override
    public void setLooping(boolean looping) {
        ARMLog.d(TAG, "setLooping");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_LOOPING, looping).sendToTarget();
    }

    @Override
    public final void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_PREPARED_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_COMPLETION_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnBufferingUpdateListener(final IMediaPlayer.OnBufferingUpdateListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_BUFFERINGUPDATE_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnSeekCompleteListener(final IMediaPlayer.OnSeekCompleteListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_SEEKCOMPLETE_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnVideoSizeChangedListener(final IMediaPlayer.OnVideoSizeChangedListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_VIDEOSIZECHANGED_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_ERROR_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_INFO_LISTENER, listener).sendToTarget();
    }

    @Override
    public final void setOnTimedTextListener(final IMediaPlayer.OnTimedTextListener listener) {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_TIMEDTEXT_LISTENER, listener).sendToTarget();
    }

    @Override
    public void resetListeners() {
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_RESET_LISTENER).sendToTarget();
    }

    @Override
    public String getDataSource() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            // Returns null when no player exists, even if setDataSource was already queued.
            return player.getDataSource();
        } else {
            return null;
        }
    }

    public boolean isPlayLocalFile() {
        ARMPlayer player = mediaPlayer;
        if (player != null) {
            return player.isPlayLocalFile();
        }
        // Unlike the other getters, this one logs a warning before returning its false default.
        ARMLog.w(TAG, "mediaPlayer not init, not know is play local");
        return false;
    }

    @Override
    public void setVolume(float volume) {
        // Synchronous, on the caller's thread, unlike setVolume(float, float). It is a no-op while
        // the player is not yet created.
        doSetVolume(volume);
    }

    @Override
    public float getVolume() {
        return doGetVolume();
    }

    @Override
    public void setVolume(float left, float right) {
        // The two channel values share one Message, so they are packed into a map with the keys
        // that doSetVolume(Map) reads back.
        Map<String, Float> volume = new HashMap<>();
        volume.put("left" , left);
        volume.put("right" , right);
        // Drops any volume change still waiting in the queue, so only the newest pair is applied.
        // For example, three rapid calls set 0.2, 0.5 and 0.8, and if the first two have not run
        // yet only 0.8 reaches the player.
        handler.removeMessages(MSG_CTRL_SET_VOLUME);
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_VOLUME, volume).sendToTarget();
    }


    @Override
    public void setMute(boolean mute) {
        // Goes straight to the player without queuing. If no player exists, the value is lost
        // rather than stored.
        doSetMute(mute);
    }

    @Override
    public boolean getMute() {
        return doGetMute();
    }

    @Override
    public void setLoopForever(boolean loop) {
        // Direct call. Compare with setLooping, which goes through the queue.
        doSetLoopForever(loop);
    }

    @Override
    public boolean getLoopForever() {
        return doGetLoopForever();
    }

    public void setOption(int category, String name, long value) {
        if (!checkHandlerValid()) {
            return;
        }
        // The long value is autoboxed to Long, so doSetOption takes its Long branch.
        OptionMessage message = new OptionMessage(category, name, value);
        handler.obtainMessage(MSG_CTRL_SET_OPTION, message).sendToTarget();
    }

    public void setOption(int category, String name, String value) {
        if (!checkHandlerValid()) {
            return;
        }
        // Same message code as the long overload. OptionMessage keeps the String, and doSetOption
        // picks the String branch.
        OptionMessage message = new OptionMessage(category, name, value);
        handler.obtainMessage(MSG_CTRL_SET_OPTION, message).sendToTarget();
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void setDataSource(String[] uris) {
        ARMLog.i(TAG, "setDataSourceMp4");
        if (!checkHandlerValid()) {
            return;
        }
        // Uses its own message code because PlayerHandler identifies a String[] payload only under
        // MSG_CTRL_SET_MP4_DATASOURCE.
        handler.obtainMessage(MSG_CTRL_SET_MP4_DATASOURCE, uris).sendToTarget();
    }

    @Override
    public void setDataSource(String path) {
        ARMLog.i(TAG, "setDataSource, path");
        if (!checkHandlerValid()) {
            return;
        }
        // Shares MSG_CTRL_SET_DATASOURCE with the other single-source overloads, and the String
        // branch handles it.
        handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, path).sendToTarget();
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor) {
        ARMLog.i(TAG, "setDataSource, fd");
        if (!checkHandlerValid()) {
            return;
        }
        handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, fileDescriptor).sendToTarget();
    }

    public void setTexturePointer(int texturePtr,int width,int height) {
        // Called directly on the caller's thread, and ignored while no player exists.
        if (mediaPlayer != null) {
            mediaPlayer.setUnityTexture(texturePtr,width,height);
        }
    }

    public void setIsAutoPlay(boolean value) {
        // The field is updated first so that a player created later picks the value up in
        // doSetOption. An existing player is updated immediately on the caller's thread.
        mIsAutoPlay = value;
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setIsAutoPlay(mIsAutoPlay);
    }

    public void setDnsCacheClear(boolean value) {
        // Stored for doSetOption at creation and also sent directly to an existing player, using
        // the same category-1 option with 1L or 0L.
        mDnsCacheClear = value;
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setOption(1, "dns_cache_clear", mDnsCacheClear ? 1L : 0L);
    }

    // sdk 打日志
    @Override
    public void setLogEnabled(boolean enable) {
        // Nothing is stored, so a call made before the player exists has no effect on the player
        // created afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.setLogEnabled(enable);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (!checkHandlerValid()) {
            return;
        }
        // speed is autoboxed to Float, which PlayerHandler checks with instanceof before unboxing.
        handler.obtainMessage(MSG_CTRL_SET_SPEED, speed).sendToTarget();
    }

    @Override
    public void setPlayProxy(IPlayCache playCache) {
        ARMLog.d(TAG, "setPlayProxy");
        // Unlike the other senders, this one skips checkHandlerValid and posts to the handler as
        // is.
        handler.obtainMessage(MSG_CTRL_SET_PLAY_PROXY, playCache).sendToTarget();
    }
}
