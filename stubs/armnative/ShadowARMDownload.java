/*
 * Stand-in for the download part of the native armplayer library (its curl client and task table)
 * behind ARMDownload, as a Robolectric shadow. Each start makes a task (tid from 1) whose worker
 * fetches its URLs over HTTP (or file://) into <db path>/<tid>/ and reports as native code does:
 * begin (once every URL answered, with the total size), finish, error and end (stopped) through onNativeInvoke with the task in a Bundle; progress
 * through postEventFromNative, after which ARMDownload asks the task's url and sizes back.
 * Several URLs are the segments of one media and their weights its segment durations: they are
 * listed in a local index.m3u8, the task's play path. MP4 and HLS ids are turned into media URLs
 * by the VOD service (VodServer) at the "vod_server" setting (armnative.properties, or a system
 * property of that name); an HLS playlist's segments are then fetched as above. The log level
 * filters the lines sent to onNativeLog. Proxy, HTTP DNS and multi-download switches are not kept.
 */
package armnative;

import android.os.Bundle;

import com.tencent.edu.arm.player.ARMDownload;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(ARMDownload.class)
public class ShadowARMDownload {
    private static final int BEGIN = 100;
    private static final int END = 300;
    private static final int ERROR = 500;
    private static final int FINISH = 600;
    private static final int PROGRESS = 900;

    private static final Map<Integer, Task> sTasks = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextTid = new AtomicInteger(1);
    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "armdownload-native");
        t.setDaemon(true);
        return t;
    });
    private static volatile int sLogLevel = 3;

    private volatile Object mWeakThiz;
    private volatile String mDbPath;

    private static final class Task {
        final int tid;
        volatile String url;
        volatile long size;
        volatile long done;
        volatile boolean stopped;
        volatile String playPath;

        Task(int tid, String url) {
            this.tid = tid;
            this.url = url;
        }
    }

    /** Gives the segment URLs and their weights of a task, looked up on the worker thread. */
    private interface Source {
        List<String> resolve(Task task, List<Double> weights) throws IOException;
    }

    @Implementation
    protected void native_download_setup(Object weakThiz) {
        mWeakThiz = weakThiz;
    }

    @Implementation
    protected void native_set_db_path(String path) {
        mDbPath = path;
    }

    @Implementation
    protected void native_download_free() {
        for (Task task : sTasks.values()) {
            task.stopped = true;
        }
        mWeakThiz = null;
    }

    @Implementation
    protected static void native_setLogLevel(int level) {
        sLogLevel = level;
    }

    @Implementation
    protected int native_download_urls_start(String[] urls, double[] weights) {
        return start(urls[0], (task, w) -> {
            for (int i = 0; weights != null && i < weights.length; i++) {
                w.add(weights[i]);
            }
            return List.of(urls);
        });
    }

    @Implementation
    protected int native_download_mp4_start(String vodId) {
        return start(vodId, (task, w) -> List.of(task.url = vod(vodId, null, -1).getProperty("mp4")));
    }

    @Implementation
    protected int native_download_hls_start(String vodId, String token, int definition) {
        return start(vodId, (task, w) -> {
            task.url = vod(vodId, token, definition).getProperty("hls");
            List<String> segments = new ArrayList<>();
            try (InputStream in = open(task.url).getInputStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                    if (line.startsWith("#EXTINF:")) {
                        w.add(Double.parseDouble(line.substring(8).split(",")[0]));
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        segments.add(new URL(new URL(task.url), line.trim()).toString());
                    }
                }
            }
            log(4, "task " + task.tid + " playlist of " + segments.size() + " segments");
            return segments;
        });
    }

    @Implementation
    protected void native_download_stop(int tid) {
        Task task = sTasks.get(tid);
        if (task != null) {
            task.stopped = true;
        }
    }

    @Implementation
    protected int download_get_task_prop_long(int prop, int tid) {
        Task task = sTasks.get(tid);
        if (task == null) {
            return -1;
        }
        return (int) (prop == 1002 ? task.size : prop == 1003 ? task.done : -1);
    }

    @Implementation
    protected String download_get_task_prop_string(int prop, int tid) {
        Task task = sTasks.get(tid);
        return task != null && prop == 1001 ? task.url : null;
    }

    /** Asks the VOD service for the media URLs of a vod id, as key=value lines. */
    private static Properties vod(String vodId, String token, int definition) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = ShadowARMDownload.class.getResourceAsStream("armnative.properties")) {
            settings.load(in);
        }
        String server = System.getProperty("vod_server", settings.getProperty("vod_server"));
        String query = "/vod/" + URLEncoder.encode(vodId, "UTF-8")
                + (token == null ? "" : "?token=" + URLEncoder.encode(token, "UTF-8") + "&definition=" + definition);
        Properties answer = new Properties();
        try (InputStream in = open(server + query).getInputStream()) {
            answer.load(in);
        }
        return answer;
    }

    private static URLConnection open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code >= 400) {
                throw new HttpError(code, "HTTP " + code + " " + url);
            }
        }
        return connection;
    }

    private static final class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private int start(String url, Source source) {
        Task task = new Task(sNextTid.getAndIncrement(), url);
        sTasks.put(task.tid, task);
        sWorkers.execute(() -> run(task, source));
        return task.tid;
    }

    private void run(Task task, Source source) {
        try {
            List<Double> weights = new ArrayList<>();
            List<String> urls = source.resolve(task, weights);
            File dir = new File(String.valueOf(mDbPath), String.valueOf(task.tid));
            if (mDbPath == null || !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            List<URLConnection> connections = new ArrayList<>();
            for (String url : urls) {
                URLConnection connection = open(url);
                connections.add(connection);
                task.size += Math.max(0, connection.getContentLengthLong());
            }
            invoke(BEGIN, task, 0, null);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++) {
                String name = new URL(urls.get(i)).getPath().replaceAll(".*/", "");
                names.add((urls.size() > 1 ? i + "_" : "") + (name.isEmpty() ? "media" : name));
                log(3, "task " + task.tid + " GET " + urls.get(i));
                if (!fetch(task, connections.get(i), new File(dir, names.get(i)))) {
                    log(4, "task " + task.tid + " stopped at " + task.done + " bytes");
                    invoke(END, task, 0, null);
                    return;
                }
            }
            task.playPath = new File(dir, names.get(0)).getPath();
            if (urls.size() > 1) {
                task.playPath = new File(dir, "index.m3u8").getPath();
                try (PrintWriter m3u8 = new PrintWriter(task.playPath, "UTF-8")) {
                    m3u8.println("#EXTM3U");
                    m3u8.println("#EXT-X-TARGETDURATION:" + (long) Math.ceil(weights.stream().mapToDouble(d -> d).max().orElse(0)));
                    for (int i = 0; i < names.size(); i++) {
                        m3u8.println("#EXTINF:" + (i < weights.size() ? weights.get(i) : 0) + ",");
                        m3u8.println(names.get(i));
                    }
                    m3u8.println("#EXT-X-ENDLIST");
                }
            }
            log(4, "task " + task.tid + " finished, " + task.done + " bytes in " + task.playPath);
            invoke(FINISH, task, 0, null);
        } catch (IOException | RuntimeException e) {
            log(6, "task " + task.tid + " failed: " + e);
            invoke(ERROR, task, e instanceof HttpError ? ((HttpError) e).code : -1, String.valueOf(e.getMessage()));
        }
    }

    /** Copies one URL into a file, with a progress event per 64 KiB; false when stopped. */
    private boolean fetch(Task task, URLConnection connection, File file) throws IOException {
        byte[] buffer = new byte[65536];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while (!task.stopped && (n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
                task.done += n;
                call("postEventFromNative", new Class<?>[] {Object.class, int.class, int.class, int.class, Object.class},
                        mWeakThiz, PROGRESS, task.tid, 0, null);
            }
        }
        return !task.stopped;
    }

    private void invoke(int what, Task task, int errorCode, String errorMsg) {
        Bundle args = new Bundle();
        args.putInt("tid", task.tid);
        args.putString("url", task.url);
        args.putString("playPath", task.playPath);
        args.putLong("totalSize", task.size);
        args.putLong("downloadedSize", task.done);
        args.putInt("errorCode", errorCode);
        args.putString("errorMsg", errorMsg);
        call("onNativeInvoke", new Class<?>[] {Object.class, int.class, Bundle.class}, mWeakThiz, what, args);
    }

    private void log(int level, String message) {
        if (level >= sLogLevel) {
            call("onNativeLog", new Class<?>[] {Object.class, int.class, String.class, byte[].class},
                    mWeakThiz, level, "armdownload", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void call(String name, Class<?>[] types, Object... args) {
        if (args[0] == null) {
            return;
        }
        try {
            Method method = ARMDownload.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
