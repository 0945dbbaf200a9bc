/*
 * Bridges a script-driven game engine to a pool of video players. A lazily created singleton owns
 * a list of ARMVideoCocosView objects, and the script side addresses each player by its list index
 * through the static methods. Player events, network changes and preload progress flow back
 * through callCocosMethod, which queues a JavaScript call carrying a method name and an argument.
 * For per-player events that argument starts with the player index and "_n1_". Preload caching is
 * switched on lazily by the first addPreload, and brightness, stream volume and clipboard helpers
 * are exposed alongside.
 */
package com.tencent.armplayer.n1hdyy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.armplayer.n1hdyy.net.INetStateListener;
import com.tencent.armplayer.n1hdyy.net.NetStateMonitor;
import com.tencent.edu.arm.player.ARMDownload;
import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.datasource.RawDataSourceProvider;
import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class N1HdyySinglePlayer
{
	/**
	 * Assigned only inside getInstance, on its first call.
	 */
	private static N1HdyySinglePlayer ins;
	private static String TAG = "N1HdyySinglePlayer";
	private static final String AssetResourceRoot = "@assets/";

	/**
	 * List positions are the handles the script side holds. Entries are only ever appended, and
	 * stop releases a player but keeps its entry, so indexes stay stable.
	 */
	private List<ARMVideoCocosView> armPlayers;

	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangeListener;
	private IMediaPlayer.OnErrorListener mOnErrorListener;
	private IMediaPlayer.OnInfoListener mOnInfoListener;

	/**
	 * Makes cacheSetting apply the cache switch, path and listener once, on the first addPreload.
	 */
	private boolean isSetting = false; 
	
	/**
	 * 缓存播放设置
	 */
	public void cacheSetting()
	{
		if (!isSetting) {
			ARMPlayer.enablePlayCache();
			ARMPlayer.setPlayCachePath(GetCachePath());
			ARMPlayer.setCacheListener(cacheListener);
			isSetting = true;
		}
	}
	
	/**
	 * Builds the "arm" folder under the application's external cache directory.
	 */
	private String GetCachePath()
	{
		return Cocos2dxHelper.getActivity().getApplicationContext().getExternalCacheDir().getPath() + "/arm";
	}
	
	
	/**
	 * Forwards preload progress to the script side as onPreloadError, onPreloadBegin and
	 * onPreloadFinish; begin sends an empty argument.
	 */
	private ARMPlayer.OnCacheMediaListener cacheListener = new ARMPlayer.OnCacheMediaListener() {

        @Override
        public void cacheError(String originOrKey, String url, int error, String reason) {
            callCocosMethod("onPreloadError", originOrKey);
        }

        @Override
        public void cacheBegin(String url) {
            callCocosMethod("onPreloadBegin", "");
        }

        @Override
        public void cacheFinish(String url, String completeFilePath){
            // Drops the query string so the script side can match the name it preloaded, e.g.
            // "a.mp4?t=1" becomes "a.mp4".
            callCocosMethod("onPreloadFinish",url.split("\\?")[0]);
        }

    };



	/**
	 * On first use builds the instance and runs initMediaPlayer, which creates player 0; after
	 * that it returns the same object and never returns null.
	 */
	public static N1HdyySinglePlayer getInstance()
	{
		if (ins == null)
		{
			ins = new N1HdyySinglePlayer();
			ins.initMediaPlayer();
		}
		return ins;
	}

	/**
	 * A codec counts as software if its name starts with "OMX.google." or "c2.android.", or with
	 * neither "OMX." nor "c2.". "OMX.vendor.hevc.decoder" and "c2.vendor.hevc.decoder" count as
	 * hardware; "c2.android.hevc.decoder" counts as software.
	 */
	public static boolean isSWCodec(String codecName) 
	{
		if (codecName.startsWith("OMX.google.") || codecName.startsWith("c2.android.")) {
			return true;
		} else if (!codecName.startsWith("OMX.") && !codecName.startsWith("c2.")) {
			return true;
		} else
		{
			return false;
		}
	}
	/**
	 * Returns 1 if any decoder whose name contains "hevc", in any case, is hardware by isSWCodec,
	 * otherwise 0.
	 */
	public static int isSupportH265()
	{
		MediaCodecList totalCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] totalCodecsInfo = totalCodecList.getCodecInfos();
		// loop through all codecs
		for (int i = 0; i < totalCodecsInfo.length; i++) 
		{
			MediaCodecInfo info = totalCodecsInfo[i];

			// Only query decoders
			if (info.isEncoder()) {
				continue;
			}

			String codecName = info.getName();

			// Find the right codec
			if (codecName.toLowerCase().contains("hevc")) 
			{
				// The first hardware HEVC decoder ends the scan with 1; a device with only
				// "OMX.google.hevc.decoder" falls through to 0.
				if (!isSWCodec(codecName)) {
					return 1;
				}
			}

		}

		return 0;
	}
	
	
	/**
	 * Each transition reaches the script side as "networkChange" with the transition's name as the
	 * argument; the previous network type is only received, not forwarded.
	 */
	private INetStateListener mNetStateListener = new INetStateListener() {

		@Override
		public void onNet2Wifi(int old) {
			ARMLog.d(TAG, "onNet2Wifi");
			N1HdyySinglePlayer.callCocosMethod("networkChange","onNet2Wifi");
		}

		@Override
		public void onNet2Mobile(int old) {
			ARMLog.d(TAG, "onNet2Mobile");
			N1HdyySinglePlayer.callCocosMethod("networkChange","onNet2Mobile");

		}

		@Override
		public void onNet2None() {
			ARMLog.d(TAG, "onNet2None");
			N1HdyySinglePlayer.callCocosMethod("networkChange","onNet2None");
		}
	};
	public N1HdyySinglePlayer()
	{
		armPlayers = new ArrayList<ARMVideoCocosView>();
	}


	/**
	 * Hands the engine's texture handle and size to the player at index; an index outside the list
	 * throws IndexOutOfBoundsException.
	 */
	public static void setTexturePointer( int index, int width, int height, int texture)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
		{
			ins.armPlayers.get(index).setTexturePointer(width, height, texture);
		}
	}

	public static void doRenderer( int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
		{
			ins.armPlayers.get(index).doRenderer();
		}
	}


	/**
	 * Listeners must be built before createPlayer, because addVideoListener copies the listener
	 * fields into player 0; reversed, player 0 would get null listeners.
	 */
	public void initMediaPlayer() 
	{

		initVideoListener();
		createPlayer();

		ARMDownload.getInstance();
		ARMDownload.nativeSetLogLevel(4);
		NetStateMonitor.createInstance(Cocos2dxHelper.getActivity())
				.addNetStateListener(mNetStateListener);

	}

	/**
	 * Returns the new player's index; since each player is a fresh object appended at the end,
	 * indexOf gives size minus one.
	 */
	public int createPlayer()
	{

		ARMConfig config = createPlayConfig();
		config.setUsingMediaCodec(true);
		
		ARMVideoCocosView armPlayer = new ARMVideoCocosView();
		armPlayer.initVideoView(Cocos2dxHelper.getActivity());
		armPlayer.setConfig(config);
		armPlayer.setPlayProxy(new LocalFilePlayCache());
		armPlayers.add(armPlayer);

		addVideoListener(armPlayer);

		return armPlayers.indexOf(armPlayer);
	}

	private void addVideoListener(ARMVideoCocosView armPlayer)
	{
		armPlayer.setOnPreparedListener(mOnPreparedListener);
		armPlayer.setOnCompletionListener(mOnCompletionListener);
		armPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		armPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
		armPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangeListener);
		armPlayer.setOnErrorListener(mOnErrorListener);
		armPlayer.setOnInfoListener(mOnInfoListener);        
	}

	/**
	 * One listener object per event type is shared by every player, so each callback looks up
	 * which player fired before messaging the script side.
	 */
	private void initVideoListener()
	{
		mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer player) {
				int index = getMediaPlayerIndex(player);
				// For player 2 the argument is "2_n1_".
				callCocosMethod("onPrepared", index+"_n1_");
			}
		};

		mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer player) {
				ARMLog.d(TAG, "mOnCompletionListener()");
				int index = getMediaPlayerIndex(player);
				callCocosMethod("playComplate", index+"_n1_");
			}
		};

		mOnSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(IMediaPlayer player) {
				ARMLog.d(TAG, "seekTo complete");
				int index = getMediaPlayerIndex(player);
				callCocosMethod("seekComplete", index+"_n1_");
			}
		};

		mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(IMediaPlayer player, int percent) {
				ARMLog.d(TAG, "BufferingUpdate, percent:%d", percent);
			}
		};

		mOnVideoSizeChangeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen)
			{
				int index = getMediaPlayerIndex(player);
				// Player 0 resized to 1280 by 720 sends "0_n1_1280,720".
				callCocosMethod("OnVideoSizeChanged", String.format("%d_n1_%d,%d", index,width,height));
				ARMLog.d(TAG, "videoSizeChanged, width:%d, height:%d, sarNum:%d, sarDen:%d", width, height, sarNum, sarDen);
			}
		};

		mOnInfoListener = new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer player, int what, int extra) {
				// 3: video rendering started, 10010: playback lagging
				if (what == 3) {
					int index = getMediaPlayerIndex(player);
					callCocosMethod("playBegin", index+"_n1_");
				} else if (what == 10010) {
					int index = getMediaPlayerIndex(player);
					// Player 1 with extra 350 sends "1_n1_350".
					callCocosMethod("lagging", index+"_n1_"+extra);
				}
				ARMLog.d(TAG, "onInfo, what:%d, extra:%d", what, extra);
				// Reports every info code as handled, including those only logged.
				return true;
			}
		};

		mOnErrorListener = new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer player, int what, int extra) {
				ARMLog.d(TAG, "onError, what:%d, extra:%d", what, extra);
				int index = getMediaPlayerIndex(player);
				callCocosMethod("onError", String.format("%d_n1_what:%d, extra:%d", index,what,extra));
				return false;
			}
		};
	}

	/**
	 * Linear search by player identity; when no view owns mediaPlayer it returns size, one past
	 * the last valid index, so the script side gets an index naming no player.
	 */
	private int getMediaPlayerIndex(IMediaPlayer mediaPlayer)
	{
		for (int i = 0; i < armPlayers.size(); i++)
		{
			if (armPlayers.get(i).checkMediaPlayer(mediaPlayer))
			{
				return i;
			}
		}

		return armPlayers.size();
	}

	/**
	 * Each player gets its own config, with DNS cache clearing and the loop filter both turned
	 * off.
	 */
	private ARMConfig createPlayConfig() 
	{
		ARMConfig config = new ARMConfig();
		HashMap<String, String> headers = new HashMap<>();
		headers.put("cookie", "cookie");
		config.enableDnsCacheClear(false);
		config.enableLoopFilter(false);
		return config;
	}

	public static void setDataSource(int index, String url)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
		{
			// "@assets/video/a.mp4" opens "video/a.mp4" from the APK assets. On IOException no
			// source is set and the script side gets onError as for a source the player cannot
			// read (what 1, extra -1004).
			if (url.startsWith(AssetResourceRoot))
			{
				url = url.substring(AssetResourceRoot.length());
				try {
					AssetFileDescriptor afd = Cocos2dxHelper.getActivity().getAssets().openFd(url);
					RawDataSourceProvider source = new RawDataSourceProvider(afd);
					ins.armPlayers.get(index).setVideoURI(source);
				} catch (IOException e) {
					e.printStackTrace();
					callCocosMethod("onError", String.format("%d_n1_what:%d, extra:%d", index, 1, -1004));
				}
			} else {
				ins.armPlayers.get(index).setVideoURI(Uri.parse(url));
			}
			// Logs the URL after prefix stripping, so asset sources show as their relative path.
			ARMLog.d(TAG, "setDataSource, url:%s", url);
		}
	}

	public static void play(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			ins.armPlayers.get(index).start();
	}

	public static void setLoop(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			ins.armPlayers.get(index).setLoopForever(true);
	}

	/**
	 * Seconds to milliseconds, truncated: 1.5 becomes 1500, 0.0015 becomes 1.
	 */
	public static void seek(int index, float time)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			ins.armPlayers.get(index).seekTo((int) (time * 1000));
	}

	/**
	 * Milliseconds to seconds, e.g. 90500 becomes 90.5.
	 */
	public static float duration(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			return ins.armPlayers.get(index).getDuration() / 1000f;

		return 0f;
	}

	public static float currTime(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			return ins.armPlayers.get(index).getCurrentPosition() / 1000f;
		return 0f;
	}

	/**
	 * Buffered share of the duration in seconds: 40 percent of 120000 ms gives 0.4 * 120000 / 1000
	 * = 48.0.
	 */
	public static float getBufferTime(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			return ins.armPlayers.get(index).getBufferPercentage() / 100f * ins.armPlayers.get(index).getDuration() / 1000f;
		return 0f;
	}

	public static void setSpeed( int index, float speed)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
		{
			ins.armPlayers.get(index).setSpeed(speed);
		}
	}
	public static float getNetworkSpeed(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			return ins.armPlayers.get(index).getBufferingSpeed();
		return 0f;
	}

	public static void pause(int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
			ins.armPlayers.get(index).pause();
	}

	/**
	 * Stops, releases and ends background play in that order; the entry stays in the list, so
	 * indexes of later players do not shift.
	 */
	public static void stop(int index)
	{   
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null) {
			ins.armPlayers.get(index).stopPlayback();
			ins.armPlayers.get(index).release(true);
			ins.armPlayers.get(index).stopBackgroundPlay();
		}
	}

	public static void init()
	{
		// The first getInstance already runs initMediaPlayer; a second run would add a player and
		// register the network listener again.
		N1HdyySinglePlayer.getInstance();
	}

	/**
	 * The first call returns 1, because getInstance already created player 0.
	 */
	public static int creatorMediaPlayer()
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null) 
			return ins.createPlayer();

		return 0;
	}
	
	/**
	 * cacheSetting runs first so the cache path and cacheListener are in place before cacheMedia
	 * starts a download.
	 */
	public static void addPreload(String url,int index)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null)
		{ 
			ins.cacheSetting();
			ARMPlayer.cacheMedia(url,null);
		} 
	}
	
	/**
	 * Reports 1 or 0 rather than a boolean, as the script side expects an int.
	 */
	public static int isPreloaded(String url)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null) 
			return ARMPlayer.isMediaCached(url) ? 1 : 0;

		return 0;
	}

	/**
	 * Deletes the cached copy for url through the static cleaner on ARMVideoCocosView.
	 */
	public static void clearPreload(String url)
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null) 
		{
			ARMLog.d(TAG, "clearPreload, url:%s", url);
			ARMVideoCocosView armPlayer = ins.armPlayers.get(0);
			ARMVideoCocosView.cleanPlayCacheByUrl(url);
		}
	}
	public static void clearAllPreload()
	{
		N1HdyySinglePlayer ins = N1HdyySinglePlayer.getInstance();
		if (ins != null) 
		{
			ARMLog.d(TAG, "clean All preload");
			ARMVideoCocosView armPlayer = ins.armPlayers.get(0);
			ARMVideoCocosView.cleanPlayCache();
		}  
	}

	/**
	 * Queues the call on the GL thread and returns before the JavaScript runs, so the callbacks
	 * above may fire on any thread.
	 */
	public static void callCocosMethod(final String method, final String arg)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				String str = arg.trim();
				// escape for use inside a JS string literal
				str = str.replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r");
				// An argument a"b becomes a\"b, giving
				// cc.MediaPlayerController.MediaPlayerMessage("onError","a\"b").
				String js = "cc.MediaPlayerController.MediaPlayerMessage(\""+method+"\",\""+str+"\")";
				ARMLog.d(TAG, "callCocosMethod, js:%s", js);
				Cocos2dxJavascriptJavaBridge.evalString(js);
			}
		});
	}

	/**
	 * Posts the copy to the UI thread and stores the text as a plain-text clip.
	 */
	public static void copyToPasteboard(final String text)
	{
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				ClipboardManager clipboard = (ClipboardManager) Cocos2dxHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("kk", text);
				//设置成剪切板的内容
				clipboard.setPrimaryClip(clipData);
			}
		});
	}

	/**
	 * Scales the brightness reading by 255, e.g. 128 gives about 0.502.
	 */
	public static float getBrightness() {
		return BrightnessUtils.getScreenBrightness(Cocos2dxHelper.getActivity()) / 255.0f;
	}

	/**
	 * Returns the volume set on that player; an index outside the list throws before the null
	 * check.
	 */
	public static float getPlayerVolume(int playerIndex) {
		ARMVideoCocosView player = N1HdyySinglePlayer.getInstance().armPlayers.get(playerIndex);
		if (player != null)
			return player.getVolume();
		else
			return 1.0f;
	}

	/**
	 * Music stream level as a fraction of its maximum, read through player 0's context: 7 of 15
	 * gives about 0.467.
	 */
	public static float getVolume(){
		AudioManager audioMgr = (AudioManager) N1HdyySinglePlayer.getInstance().armPlayers.get(0).getContext().getSystemService(Context.AUDIO_SERVICE);
		return (float) audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) / audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Changes only this window's brightness, not the system setting; 0.5 becomes int 127 and then
	 * 127 / 255, about 0.498.
	 */
	public static void setBrightness(final float value) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
			public void run() {
				int brightness = (int) (value * 255f);
				Window window = Cocos2dxHelper.getActivity().getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = (brightness / (float) 255);
				window.setAttributes(lp);
			}});
	}

	/**
	 * Sets the volume on that player only; the device stream level is unchanged.
	 */
	public static void setPlayerVolume(int playerIndex, float volume) {
		ARMVideoCocosView player = N1HdyySinglePlayer.getInstance().armPlayers.get(playerIndex);
		if (player != null)
			player.setVolume(volume);
	}

	/**
	 * Rounds up to the next stream step, so any value above zero is audible: 0.5 with a maximum of
	 * 15 gives ceil(7.5) = 8. Flags 0 sets the level without showing the system volume panel.
	 */
	public static void setVolume(float value) {
		AudioManager audioMgr = (AudioManager) N1HdyySinglePlayer.getInstance().armPlayers.get(0).getContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = (int) Math.ceil(value * maxVolume);
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
}
