/*
 * Stand-in for the native armplayer library (with the ffmpeg, curl and ssl libraries it links):
 * a Robolectric shadow answering ARMPlayer's native methods. prepareAsync reads the source (a
 * file, a data source, a descriptor or an http URL) on a worker thread and probes it as MP4 for
 * duration, video size and pixel aspect; start, pause, seek, speed and looping move the position
 * on a clock, and completion comes at the end. Events go back through
 * ARMPlayer.postEventFromNative as native code would send them. The play cache downloads a URL
 * into a file under the cache path (events through onCacheEventFromNative); a cached URL then
 * plays from that file. Nothing is decoded or drawn: the renderer (surface, texture, doRenderer)
 * is not rebuilt.
 */
package armnative;

import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.misc.IMediaDataSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers ARMPlayer's native calls in the JVM, with playback state driven by a data source set
 * first, then prepareAsync, then start, pause, seek or stop. A generation counter, raised by each
 * prepareAsync and by reset, lets a reader that finishes late drop its results and events, and
 * lets a scheduled end of playback from before a reset be ignored. While playing, the position is
 * not stored: it is the base position plus elapsed wall time times the speed, capped at the
 * duration. Start, pause, seek, a speed change, stop and reset rebase it through clock(). Events
 * and log lines reach ARMPlayer's static callbacks by reflection and are dropped when the weak
 * reference is null, as after release.
 */
@Implements(ARMPlayer.class)
public class ShadowARMPlayer {
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_SET_VIDEO_SAR = 10001;
    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private static final ScheduledExecutorService sClock = Executors.newSingleThreadScheduledExecutor(ShadowARMPlayer::daemon);
    private static final ExecutorService sReaders = Executors.newCachedThreadPool(ShadowARMPlayer::daemon);
    private static final AtomicInteger sAudioSessions = new AtomicInteger();

    private Object mWeakThiz;
    private Object[] mSources;
    private String[] mHeaderKeys;
    private String[] mHeaderValues;
    private int mGeneration;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mRendered;
    private boolean mAutoPlay;
    private boolean mLoop;
    private boolean mLogEnabled;
    private float mSpeed = 1.0f;
    private long mDuration;
    private long mBasePosition;
    private long mStartedAt;
    private long mBufferingSpeed;
    private ScheduledFuture<?> mEnd;
    private final int mAudioSession = sAudioSessions.incrementAndGet();

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "armplayer-native");
        t.setDaemon(true);
        return t;
    }

    @Implementation
    protected synchronized void native_setup(Object weakThis) {
        mWeakThiz = weakThis;
    }

    @Implementation
    protected synchronized void _setDataSource(String path, String[] keys, String[] values) {
        mSources = new Object[] {path};
        mHeaderKeys = keys;
        mHeaderValues = values;
    }

    @Implementation
    protected synchronized void _setDataSourceSegments(String[] uris) {
        mSources = uris.clone();
    }

    @Implementation
    protected synchronized void _setDataSourceFd(FileDescriptor fd) {
        mSources = new Object[] {fd};
    }

    @Implementation
    protected synchronized void _setDataSource(IMediaDataSource dataSource) {
        mSources = new Object[] {dataSource};
    }

    @Implementation
    protected synchronized void _prepareAsync() {
        if (mSources == null) {
            throw new IllegalStateException("no data source");
        }
        final Object[] sources = mSources;
        final int generation = ++mGeneration;
        log(4, "prepareAsync " + sources[0]);
        sReaders.execute(() -> prepare(sources, generation));
    }

    /**
     * Reads every segment and sums their durations; the first segment with video gives the size.
     */
    private void prepare(Object[] sources, int generation) {
        long duration = 0;
        long[] video = null;
        try {
            long begin = System.nanoTime();
            long bytes = 0;
            for (Object source : sources) {
                byte[] data = read(source, generation);
                bytes += data.length;
                long[] info = probeMp4(data);
                duration += info[0];
                if (video == null && info[1] > 0) {
                    video = info;
                }
            }
            synchronized (this) {
                mBufferingSpeed = bytes * 1000000000L / Math.max(1, System.nanoTime() - begin);
            }
        } catch (IOException e) {
            failed(generation, "read failed: " + e, MEDIA_ERROR_IO);
            return;
        } catch (RuntimeException e) {
            failed(generation, "not playable: " + e.getMessage(), MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            mDuration = duration;
            mBasePosition = 0;
            mPrepared = true;
            mRendered = false;
            log(4, "prepared, duration " + duration + " ms");
            if (video != null) {
                post(MEDIA_SET_VIDEO_SAR, (int) video[3], (int) video[4]);
                post(MEDIA_SET_VIDEO_SIZE, (int) video[1], (int) video[2]);
            }
            post(MEDIA_PREPARED, 0, 0);
            if (mAutoPlay) {
                _start();
            }
        }
    }

    private synchronized void failed(int generation, String message, int extra) {
        if (generation == mGeneration) {
            log(6, message);
            post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, extra);
        }
    }

    private byte[] read(Object source, int generation) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        if (source instanceof IMediaDataSource) {
            IMediaDataSource dataSource = (IMediaDataSource) source;
            long size = dataSource.getSize();
            int n;
            while ((n = dataSource.readAt(out.size(), buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
                buffered(generation, out.size(), size);
            }
            return out.toByteArray();
        }
        InputStream in;
        long size = -1;
        if (source instanceof FileDescriptor) {
            // Not closed: the descriptor belongs to the caller.
            in = new FileInputStream((FileDescriptor) source);
        } else {
            String path = (String) source;
            File cached = cacheFile(path);
            if (cached != null && cached.isFile()) {
                path = cached.getPath();
            }
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                for (int i = 0; mHeaderKeys != null && i < mHeaderKeys.length; i++) {
                    connection.setRequestProperty(mHeaderKeys[i], mHeaderValues[i]);
                }
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + path);
                }
                size = connection.getContentLengthLong();
                in = connection.getInputStream();
            } else {
                File file = new File(path.startsWith("file://") ? path.substring(7) : path);
                size = file.length();
                in = new FileInputStream(file);
            }
        }
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            buffered(generation, out.size(), size);
        }
        if (!(source instanceof FileDescriptor)) {
            in.close();
        }
        return out.toByteArray();
    }

    private synchronized void buffered(int generation, long done, long size) {
        if (generation == mGeneration && size > 0) {
            post(MEDIA_BUFFERING_UPDATE, (int) (done * 100 / size), 0);
        }
    }

    /**
     * Returns {duration ms, width, height, sar num, sar den}. The size is the coded size of the
     * first video sample entry; its ratio to the track's display size gives the pixel aspect.
     */
    static long[] probeMp4(byte[] data) {
        // 0 duration, 1-2 display size, 3-4 coded size, 5 in a video track
        long[] box = {-1, 0, 0, 0, 0, 0};
        walk(ByteBuffer.wrap(data), 0, data.length, box);
        if (box[0] < 0) {
            throw new IllegalArgumentException("no MP4 movie header");
        }
        long width = box[3] > 0 ? box[3] : box[1];
        long height = box[4] > 0 ? box[4] : box[2];
        long sarNum = 1;
        long sarDen = 1;
        if (box[3] > 0 && box[1] > 0) {
            sarNum = box[1] * box[4];
            sarDen = box[3] * box[2];
            long gcd = java.math.BigInteger.valueOf(sarNum).gcd(java.math.BigInteger.valueOf(sarDen)).longValue();
            sarNum /= gcd;
            sarDen /= gcd;
        }
        return new long[] {box[0], width, height, sarNum, sarDen};
    }

    private static void walk(ByteBuffer b, int start, int end, long[] box) {
        int pos = start;
        while (pos + 8 <= end) {
            long size = b.getInt(pos) & 0xffffffffL;
            String type = new String(b.array(), pos + 4, 4, StandardCharsets.US_ASCII);
            int header = 8;
            if (size == 1) {
                size = b.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return;
            }
            int body = pos + header;
            switch (type) {
                case "moov":
                case "trak":
                case "mdia":
                case "minf":
                case "stbl":
                    walk(b, body, (int) (pos + size), box);
                    break;
                case "mvhd":
                    boolean v1 = b.get(body) == 1;
                    long timescale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long units = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                    box[0] = timescale > 0 ? units * 1000 / timescale : 0;
                    break;
                case "tkhd":
                    int at = body + (b.get(body) == 1 ? 88 : 76);
                    long width = (b.getInt(at) & 0xffffffffL) >>> 16;
                    box[5] = width > 0 && box[1] == 0 ? 1 : 0;
                    if (box[5] == 1) {
                        box[1] = width;
                        box[2] = (b.getInt(at + 4) & 0xffffffffL) >>> 16;
                    }
                    break;
                case "stsd":
                    if (box[5] == 1) {
                        box[3] = b.getShort(body + 8 + 32) & 0xffff;
                        box[4] = b.getShort(body + 8 + 34) & 0xffff;
                    }
                    break;
                default:
                    break;
            }
            pos += (int) size;
        }
    }

    private long position() {
        if (!mPlaying) {
            return mBasePosition;
        }
        long played = (long) ((System.nanoTime() - mStartedAt) / 1000000L * mSpeed);
        return Math.min(mDuration, mBasePosition + played);
    }

    /**
     * Restarts the clock from the current position and schedules the end of playback.
     */
    private void clock() {
        mBasePosition = position();
        mStartedAt = System.nanoTime();
        if (mEnd != null) {
            mEnd.cancel(false);
            mEnd = null;
        }
        if (mPlaying) {
            final int generation = mGeneration;
            long left = (long) ((mDuration - mBasePosition) / mSpeed);
            mEnd = sClock.schedule(() -> end(generation), Math.max(0, left), TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void end(int generation) {
        if (generation != mGeneration || !mPlaying) {
            return;
        }
        if (mLoop) {
            mBasePosition = 0;
            mStartedAt = System.nanoTime();
            clock();
            return;
        }
        mBasePosition = mDuration;
        mPlaying = false;
        log(4, "completed");
        post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }

    @Implementation
    protected synchronized void _start() {
        if (!mPrepared) {
            log(5, "start before prepared");
            return;
        }
        if (mBasePosition >= mDuration) {
            mBasePosition = 0;
        }
        mPlaying = true;
        mStartedAt = System.nanoTime();
        log(4, "start at " + mBasePosition);
        clock();
        if (!mRendered) {
            mRendered = true;
            post(MEDIA_INFO, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    @Implementation
    protected synchronized void _pause() {
        mBasePosition = position();
        mPlaying = false;
        log(4, "pause at " + mBasePosition);
        clock();
    }

    /**
     * Stopped: position back to 0, prepareAsync again before start.
     */
    @Implementation
    protected synchronized void _stop() {
        mPlaying = false;
        mPrepared = false;
        mBasePosition = 0;
        log(4, "stop");
        clock();
    }

    @Implementation
    protected synchronized void _seekTo(long msec) {
        if (!mPrepared) {
            return;
        }
        mBasePosition = Math.max(0, Math.min(msec, mDuration));
        mStartedAt = System.nanoTime();
        log(4, "seek to " + mBasePosition);
        clock();
        post(MEDIA_SEEK_COMPLETE, 0, 0);
    }

    @Implementation
    protected synchronized boolean _isPlaying() {
        return mPlaying;
    }

    @Implementation
    protected synchronized long _getCurrentPosition() {
        return position();
    }

    @Implementation
    protected synchronized long _getDuration() {
        return mPrepared ? mDuration : 0;
    }

    @Implementation
    protected synchronized long _getBufferingSpeed() {
        return mBufferingSpeed;
    }

    @Implementation
    protected int _getAudioSessionId() {
        return mAudioSession;
    }

    @Implementation
    protected synchronized void _reset() {
        mGeneration++;
        mPlaying = false;
        mPrepared = false;
        mSources = null;
        mBasePosition = 0;
        mDuration = 0;
        clock();
    }

    @Implementation
    protected synchronized void _release() {
        _reset();
        mWeakThiz = null;
    }

    @Implementation
    protected synchronized void _setLoop(boolean loop) {
        mLoop = loop;
    }

    @Implementation
    protected synchronized void _setSpeed(float speed) {
        if (speed > 0) {
            mBasePosition = position();
            mStartedAt = System.nanoTime();
            mSpeed = speed;
            clock();
        }
    }

    @Implementation
    protected synchronized void _setLogEnabled(boolean enable) {
        mLogEnabled = enable;
    }

    @Implementation
    protected synchronized void _setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    // The play cache: one file per URL, named by the MD5 of the URL, under the cache path.
    private static volatile boolean sCacheEnabled;
    private static volatile String sCachePath;

    @Implementation
    protected static void _enablePlayCache() {
        sCacheEnabled = true;
    }

    @Implementation
    protected static void _setPlayCachePath(String path) {
        sCachePath = path;
    }

    private static File cacheFile(String url) {
        if (!sCacheEnabled || sCachePath == null) {
            return null;
        }
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(sCachePath, String.format("%032x", new java.math.BigInteger(1, md5)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads the URL into a part file on a worker thread and renames it when complete: begin,
     * then finish with the file's path, or error with the HTTP status (-1004 for other I/O faults).
     */
    @Implementation
    protected static void _cacheMedia(String url, String key) {
        final String originOrKey = key != null ? key : url;
        sReaders.execute(() -> {
            File file = cacheFile(url);
            if (file == null) {
                cacheEvent(3, originOrKey, url, MEDIA_ERROR_UNSUPPORTED, "play cache not enabled");
                return;
            }
            if (file.isFile()) {
                cacheEvent(2, originOrKey, url, 0, file.getPath());
                return;
            }
            cacheEvent(1, originOrKey, url, 0, null);
            File part = new File(file.getPath() + ".part");
            int error = MEDIA_ERROR_IO;
            try {
                java.net.URLConnection connection = new URL(url).openConnection();
                if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                    error = ((HttpURLConnection) connection).getResponseCode();
                    throw new IOException("HTTP " + error + " " + url);
                }
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                    in.transferTo(out);
                }
                if (!part.renameTo(file)) {
                    throw new IOException("cannot rename " + part);
                }
                cacheEvent(2, originOrKey, url, 0, file.getPath());
            } catch (IOException e) {
                part.delete();
                cacheEvent(3, originOrKey, url, error, e.toString());
            }
        });
    }

    @Implementation
    protected static boolean _isMediaCached(String url) {
        File file = cacheFile(url);
        return file != null && file.isFile();
    }

    @Implementation
    protected static void _cleanPlayCache(String url) {
        File[] files = url != null ? new File[] {cacheFile(url)} : sCachePath != null ? new File(sCachePath).listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i] != null) {
                files[i].delete();
            }
        }
    }

    private static void cacheEvent(int what, String originOrKey, String url, int error, String info) {
        call("onCacheEventFromNative", new Class<?>[] {int.class, String.class, String.class, int.class, String.class},
                what, originOrKey, url, error, info);
    }

    private void post(int what, int arg1, int arg2) {
        call("postEventFromNative", new Class<?>[] {Object.class, int.class, int.class, int.class, Object.class},
                mWeakThiz, what, arg1, arg2, null);
    }

    private void log(int level, String message) {
        if (mLogEnabled) {
            call("onNativeLog", new Class<?>[] {Object.class, int.class, String.class, byte[].class},
                    mWeakThiz, level, "armplayer", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void call(String name, Class<?>[] types, Object... args) {
        if (args[0] == null) {
            return;
        }
        try {
            Method method = ARMPlayer.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
