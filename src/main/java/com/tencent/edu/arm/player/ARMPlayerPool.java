/*
 * Keeps a fixed set of player slots, each wrapping an AsyncArmPlayer, plus a list of URL entries,
 * so several videos can be prepared ahead while one plays. prepareAsync binds the first free slot
 * to the best unprepared URL, and notifyPrepared marks that pair prepared and calls prepareAsync
 * again, so preparation chains until slots or URLs run out. playPreload or start moves a prepared
 * slot to PLAYING. The getters and playback controls then act on that PLAYING slot only, while
 * most configuration setters are copied to every slot. Slot and URL states live in the two node
 * lists, whose fields only this class can change.
 */
package com.tencent.edu.arm.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.ITrackInfo;
import com.tencent.edu.arm.player.proxy.IPlayCache;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ARM 播放器池，由多个 AsyncArmPlayer 预加载多个 url，
 * 每个播放器准备完成后继续预加载下一个地址
 */

public class ARMPlayerPool extends AbstractMediaPlayer {
    private static final String TAG = "ARMPlayerPool";
    /**
     * Static, so it is shared by every pool: the int constructor overwrites it, and a later no-arg
     * pool gets the last count given rather than 3.
     */
    private static int sMaxPlayerCount = 3;

    /**
     * One slot per player, fixed at construction; list order decides which FREED, PREPARED or
     * PLAYING slot the lookups pick first.
     */
    private List<ARMPlayerNode> mAsyncArmPlayers;
    /**
     * URL entries in insertion order; each entry moves from UNPREPARED to PREPARING to PREPARED,
     * is never set back to UNPREPARED, and is dropped only by removePreload.
     */
    private List<ARMURLNode> mARMURLNodes;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;
    private int texturePointerY;
    private int texturePointerU;
    private int texturePointerV;

    public ARMPlayerPool() {
        this(sMaxPlayerCount);
    }

    /**
     * Creates all slots up front, each FREED, with auto-play off and DNS cache clearing on; no
     * preparation begins until prepareAsync is called.
     */
    public ARMPlayerPool(int maxPlayerCount) {
        sMaxPlayerCount = maxPlayerCount;
        mAsyncArmPlayers = new ArrayList<>(sMaxPlayerCount);
        mARMURLNodes = new ArrayList<>(); // unknow count
        for (int i = 0; i < sMaxPlayerCount; i++) {
            // Slot names appear only in log lines; the third slot, for example, is named 第2个
            // because i starts at 0.
            ARMPlayerNode node = new ARMPlayerNode(String.format("第%s个", i));
            node.mAsyncArmPlayer.setIsAutoPlay(false);
            node.mAsyncArmPlayer.setDnsCacheClear(true);
            mAsyncArmPlayers.add(node);
        }
    }

    /**
     * Returns the UNPREPARED entry with the largest privilege, or null if there is none. Ties keep
     * the earliest entry because only a strictly greater privilege replaces the pick; privileges
     * 1, 5, 5 in that order select the second entry. Entries from setDataSource(String[]) have
     * privilege 0, so an addPreload entry with a positive privilege is chosen before them.
     */
    private ARMURLNode getNextPlayUrl() {
        ARMURLNode nextNode = null;
        for (ARMURLNode node : mARMURLNodes) {
            if (node.mState == ARMURLNode.State.UNPREPARED) {
                if (nextNode == null) {
                    nextNode = node;
                } else {
                    if (nextNode.mPrivilege < node.mPrivilege) {
                        nextNode = node;
                    }
                }
            }
        }
        return nextNode;
    }

    /**
     * Maps a player back to its slot by identity against each wrapper's underlying player; a
     * player that belongs to no slot in this pool gives null.
     */
    private ARMPlayerNode getNodeByPlayer(IMediaPlayer player) {
        for (ARMPlayerNode node : mAsyncArmPlayers) {
            if (player == node.mAsyncArmPlayer.getMediaPlayer()) {
                return node;
            }
        }
        return null;
    }

    private AsyncArmPlayer obtainPlayer() {
        return obtainPlayer(ARMPlayerNode.State.PLAYING);
    }

    /**
     * Returns the player of the first slot in list order with the given state, or null.
     * playPreload and start keep at most one slot PLAYING, so this is the player every delegating
     * getter uses.
     */
    private AsyncArmPlayer obtainPlayer(@ARMPlayerNode.State int state) {
        ARMPlayerNode node = obtainPlayerNode(state);
        if (node == null) {
            return null;
        }
        return node.mAsyncArmPlayer;
    }

    private ARMPlayerNode obtainPlayerNode(@ARMPlayerNode.State int state) {
        for (ARMPlayerNode node : mAsyncArmPlayers) {
            if (node.mState == state) {
                return node;
            }
        }
        return null;
    }

    /**
     * Runs after each preparation finishes, so the next free slot starts on the next URL; the
     * chain stops once prepareAsync finds no FREED slot or no UNPREPARED URL.
     */
    private void prepareNextSource() {
        ARMLog.i(TAG, "prepareNextSource");
        prepareAsync();
    }

    /**
     * Returns a slot to FREED, resets its player and then reapplies the constructor's auto-play
     * and DNS settings. The slot keeps its mARMURLNode reference, and the URL entry keeps its
     * PREPARING or PREPARED state, so getPlayerNode can still match the freed slot by URL and
     * getNextPlayUrl will not queue that URL again.
     */
    private void resetNode(ARMPlayerNode node) {
        ARMLog.i(TAG, "resetNode %s", node.mName);
        node.mState = ARMPlayerNode.State.FREED;
        node.mAsyncArmPlayer.getMediaPlayer().reset();
        node.mAsyncArmPlayer.setIsAutoPlay(false);
        node.mAsyncArmPlayer.setDnsCacheClear(true);
    }

    /*************************ARM 接口*****************************/
    public void addPreload(String url, int privilege) {
        // 添加一个预加载地址
        mARMURLNodes.add(new ARMURLNode(url, privilege));
    }

    /**
     * Renders through the PLAYING slot only and does nothing when no slot is playing.
     */
    public void doRenderer() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return;
        }
        player.doRenderer();
        ARMLog.i(TAG, "doRenderer %s", player.getDataSource());
    }


    /*************************IMediaPlayer接口*****************************/

    // 以下的取值接口统一从 PLAYING 状态的播放器里面取
    @Override
    public int getAudioSessionId() {
        // When no slot is PLAYING, the getters return a fixed fallback instead of asking a player:
        // -1 for numbers, false for flags and null for objects.
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getAudioSessionId();
    }

    @Override
    public long getBufferingSpeed() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getBufferingSpeed();
    }

    @Override
    public long getCurrentPosition() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    @Override
    @Deprecated
    public String getDataSource() {
        // Always returns null, whichever slot is playing; the bound URL is reachable through
        // getPlayerNode instead.
        return null;
    }

    @Override
    public long getDuration() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getDuration();
    }

    @Override
    public boolean getLoopForever() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return false;
        }
        return player.getLoopForever();
    }

    @Override
    public MediaInfo getMediaInfo() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return null;
        }
        return player.getMediaInfo();
    }

    @Override
    public boolean getMute() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return false;
        }
        return player.getMute();
    }

    /**
     * Linear search over slots in list order, comparing with String.equals and ignoring slot
     * state. A FREED slot that still references a URL can therefore be returned, and each
     * comparison is logged.
     */
    public ARMPlayerNode getPlayerNode(String url) {
        for (int i = 0; i < mAsyncArmPlayers.size(); i++) {
            ARMPlayerNode node = mAsyncArmPlayers.get(i);
            if (null != node.mARMURLNode) {
                ARMLog.i(TAG, "getPlayerNode %s url %s check %s", node.mName, node.mARMURLNode.mUrl, url);
                if (node.mARMURLNode.mUrl.equals(url)) {
                    return node;
                }
            }
        }
        return null;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return null;
        }
        return player.getTrackInfo();
    }

    /**
     * Returns the first entry whose URL is equal; a URL added twice gives two separate entries,
     * and only the first is found here.
     */
    public ARMURLNode getUrlNode(String url) {
        for (int i = 0; i < mARMURLNodes.size(); i++) {
            ARMURLNode node = mARMURLNodes.get(i);
            if (node.mUrl.equals(url)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public int getVideoHeight() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getVideoHeight();
    }

    @Override
    public int getVideoSarDen() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getVideoSarDen();
    }

    @Override
    public int getVideoSarNum() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getVideoSarNum();
    }

    @Override
    public int getVideoWidth() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getVideoWidth();
    }

    @Override
    public float getVolume() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return -1;
        }
        return player.getVolume();
    }


    @Override
    public boolean isLooping() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return false;
        }
        return player.isLooping();
    }

    @Override
    public boolean isPlayable() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return false;
        }
        return player.isPlayable();
    }

    @Override
    public boolean isPlaying() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    public boolean isPreload(String url) {
        ARMPlayerNode node = getPlayerNode(url);
        // getPlayerNode matches slots in any state, so this state check is what limits the answer
        // to slots that have finished preparing; PREPARING, PLAYING and FREED slots all give
        // false.
        return node != null && node.mState == ARMPlayerNode.State.PREPARED;
    }

    /**
     * Takes the underlying IMediaPlayer, as getMediaPlayer returns it, and ignores one that
     * belongs to no slot. The slot must already be bound to a URL by prepareAsync, because its URL
     * entry is updated here. With three slots and URLs A, B, C: A finishing in slot 0 starts B in
     * slot 1, and B finishing starts C in slot 2.
     */
    public void notifyPrepared(IMediaPlayer mp) {
        ARMPlayerNode node = getNodeByPlayer(mp);
        if (node == null) {
            return;
        }
        ARMLog.i(TAG, "notifyPrepared %s ", node.mName);
        node.mARMURLNode.mState = ARMURLNode.State.PREPARED;
        node.mState = ARMPlayerNode.State.PREPARED;
        prepareNextSource();
    }

    @Override
    public void pause() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return;
        }
        player.pause();
    }

    /**
     * The current PLAYING slot is reset before the new one starts, which keeps at most one slot
     * PLAYING; the URL of the slot that is already playing only starts it again. The freed slot
     * is not refilled here; refilling happens on the next notifyPrepared or prepareAsync.
     */
    public void playPreload(String url) {
        ARMLog.i(TAG, "playPreload");
        ARMPlayerNode nextNode = getPlayerNode(url);
        if (nextNode == null) {
            ARMLog.e(TAG, "nextNode == null");
            return;
        }
        // 提前释放上一个 Playing
        ARMPlayerNode node = obtainPlayerNode(ARMPlayerNode.State.PLAYING);
        if (node != null && node != nextNode) {
            resetNode(node);
        }
        nextNode.mState = ARMPlayerNode.State.PLAYING;
        nextNode.mAsyncArmPlayer.start();
    }

    @Override
    public void prepareAsync() {
        ARMLog.i(TAG, "prepareAsync");
        // The slot is picked before the URL, so when every slot is busy no URL is marked
        // PREPARING, and it stays available for a later call.
        ARMPlayerNode playerNode = obtainPlayerNode(ARMPlayerNode.State.FREED);
        if (playerNode == null) {
            ARMLog.e(TAG, "playerNode == null");
            return;
        }
        AsyncArmPlayer player = playerNode.mAsyncArmPlayer;
        ARMURLNode urlNode = getNextPlayUrl();
        if (urlNode == null) {
            ARMLog.e(TAG, "urlNode == null");
            return;
        }
        // Both nodes are marked and linked before the asynchronous prepare starts, so that
        // notifyPrepared can reach the URL entry through the slot.
        urlNode.mState = ARMURLNode.State.PREPARING;
        playerNode.mState = ARMPlayerNode.State.PREPARING;
        playerNode.mARMURLNode = urlNode;
        player.setIsAutoPlay(false);
        player.setDataSource(urlNode.mUrl);
        player.prepareAsync();
        ARMLog.i(TAG, "prepareAsync %s url %s", playerNode.mName, urlNode.mUrl);
    }

    @Override
    public void release() {
        // Releases every slot's player, but slot states and URL entries are left as they were.
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.release();
        }
    }

    /**
     * The URL entry is dropped first so that it can no longer be chosen, and then any slot bound
     * to it is freed, even a PLAYING one; that slot is not refilled here.
     */
    public void removePreload(String url) {
        ARMURLNode urlNode = getUrlNode(url);
        if (urlNode != null) {
            mARMURLNodes.remove(urlNode);
        }
        ARMPlayerNode node = getPlayerNode(url);
        if (node != null) {
            resetNode(node);
        }
    }

    @Override
    public void reset() {
        // Frees every non-FREED slot, including the playing one, but keeps all URL entries. Their
        // states are not set back to UNPREPARED, so a later prepareAsync only prepares entries
        // that had not started.
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            if (armPlayerNode.mState != ARMPlayerNode.State.FREED) {
                resetNode(armPlayerNode);
            }
        }
    }

    @Override
    public void seekTo(long time) {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return;
        }
        player.seekTo(time);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setAudioStreamType(streamType);
        }
    }

    @Override
    @Deprecated
    public void setDataSource(Context context, Uri uri) {
    }

    @Override
    @Deprecated
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
    }

    @Override
    @Deprecated
    public void setDataSource(FileDescriptor fd) {
    }

    @Override
    @Deprecated
    public void setDataSource(String path) {

    }

    @Override
    public void setDataSource(String[] urls) {
        // Each URL becomes an entry with privilege 0, appended after the existing entries; nothing
        // is prepared until prepareAsync is called.
        for (int i = 0; i < urls.length; i++) {
            ARMURLNode node = new ARMURLNode(urls[i]);
            mARMURLNodes.add(node);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setDisplay(sh);
        }
        mSurfaceHolder = sh;
    }

    @Override
    public void setKeepInBackground(boolean isBackground) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setKeepInBackground(isBackground);
        }
    }

    @Override
    public void setLogEnabled(boolean enable) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setLogEnabled(enable);
        }
    }

    @Override
    public void setLoopForever(boolean loopForever) {
        // Reaches only the PLAYING slot, unlike setLooping, which is copied to every slot.
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return;
        }
        player.setLoopForever(loopForever);
    }

    @Override
    public void setLooping(boolean looping) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setLooping(looping);
        }
    }

    @Override
    public void setMute(boolean mute) {
        // Only the PLAYING slot is muted, unlike setVolume, which reaches every slot; a slot
        // started later by playPreload or start keeps its own mute setting.
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return;
        }
        player.setMute(mute);
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        for (ARMPlayerNode node : mAsyncArmPlayers) {
            node.mAsyncArmPlayer.setOnCompletionListener(listener);
        }
        mCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setOnErrorListener(listener);
        }
        mOnErrorListener = listener;
    }

    @Override
    public void setPlayProxy(IPlayCache proxy) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setPlayProxy(proxy);
        }
    }

    /**
     * Every slot's player reports to this one listener, so it hears about preparations in all
     * slots.
     */
    public void setPreparedListener(IMediaPlayer.OnPreparedListener preparedListener) {
        for (ARMPlayerNode node : mAsyncArmPlayers) {
            node.mAsyncArmPlayer.setOnPreparedListener(preparedListener);
        }
        mOnPreparedListener = preparedListener;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public void setSpeed(float speed) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setSpeed(speed);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setSurface(surface);
        }
        mSurface = surface;
    }

    public void setTexturePointer(int y, int u, int v) {
        texturePointerY = y;
        texturePointerU = u;
        texturePointerV = v;
        ARMLog.i(TAG, "setTexturePointer %d ", mAsyncArmPlayers.size());
    }

    @Override
    public void setVolume(float volume) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setVolume(volume);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        for (ARMPlayerNode armPlayerNode : mAsyncArmPlayers) {
            armPlayerNode.mAsyncArmPlayer.setWakeMode(context, mode);
        }
    }

    @Override
    public void start() {
        // Resumes the PLAYING slot if there is one; otherwise it promotes the first PREPARED slot
        // in list order, which need not hold the highest-privilege URL. Nothing happens when no
        // slot is PLAYING or PREPARED.
        AsyncArmPlayer player = obtainPlayer(ARMPlayerNode.State.PLAYING);
        if (player != null) {
            player.start();
            return;
        }
        ARMPlayerNode node = obtainPlayerNode(ARMPlayerNode.State.PREPARED);
        if (node == null) {
            return;
        }
        node.mState = ARMPlayerNode.State.PLAYING;
        node.mAsyncArmPlayer.start();
    }

    @Override
    public void stop() {
        AsyncArmPlayer player = obtainPlayer();
        if (player == null) {
            return;
        }
        player.stop();
    }


    /**
     * One URL queued for preloading, with its preparation state. The State values are only
     * compared for equality and never ordered.
     */
    public static class ARMURLNode {
        public @interface State {
            int UNPREPARED = 2;
            int PREPARING = 1;
            int PREPARED = 3;
        }

        private String mUrl;
        private int mPrivilege;//优先级，大的优先级高
        @State
        private int mState;

        public ARMURLNode(String url) {
            mUrl = url;
            mState = State.UNPREPARED;
        }

        public ARMURLNode(String url, int privilege) {
            mUrl = url;
            mState = State.UNPREPARED;
            mPrivilege = privilege;
        }
    }

    /**
     * One player slot: its wrapper, its lifecycle state and the URL entry it was last bound to,
     * which prepareAsync sets and nothing in the pool clears.
     */
    public static class ARMPlayerNode {
        public @interface State {
            int PLAYING = 0;
            int PREPARED = 1;
            int FREED = 2;
            int PREPARING = 3;
        }

        private AsyncArmPlayer mAsyncArmPlayer;
        @State
        private int mState;
        private ARMURLNode mARMURLNode;
        private String mName;

        /**
         * Names the slot after the player's string form; the pool itself uses the String
         * constructor.
         */
        public ARMPlayerNode() {
            mAsyncArmPlayer = new AsyncArmPlayer();
            mState = State.FREED;
            mName = String.valueOf(mAsyncArmPlayer.getMediaPlayer());
        }

        public ARMPlayerNode(String name) {
            mAsyncArmPlayer = new AsyncArmPlayer();
            mState = State.FREED;
            mName = name;
        }
    }
}
