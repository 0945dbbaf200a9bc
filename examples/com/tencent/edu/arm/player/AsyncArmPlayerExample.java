/*
 * Plays media through AsyncArmPlayer three times: from a file path, from a FileMediaDataSource,
 * and from a path that does not exist, with every listener appending to one event log. waitFor,
 * also imported by the other player examples, polls a condition while idling the Robolectric main
 * looper so callbacks posted there run. ARMXLog is initialised before any player is made, and
 * after all three are released the day's log file is read back.
 */
package com.tencent.edu.arm.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.edu.arm.player.datasource.FileMediaDataSource;
import com.tencent.edu.arm.player.log.ARMXLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Does a library caller's part: plays a media file through AsyncArmPlayer, prints the events, plays
 * a second one through FileMediaDataSource and a missing one, then shows the day's log file.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncArmPlayerExample {
    /**
     * Idles the main looper every 10 ms until done is true or timeoutMs passes; it returns
     * normally on timeout, so callers learn the outcome only from what they print next.
     */
    static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Each listener writes the player's name first, so several players can share one
     * StringBuilder, which waitFor conditions also read by name prefix.
     */
    static AsyncArmPlayer player(String name, StringBuilder events) {
        AsyncArmPlayer player = new AsyncArmPlayer();
        player.setOnPreparedListener(mp -> events.append(name).append(" prepared, duration ").append(mp.getDuration()).append('\n'));
        player.setOnVideoSizeChangedListener((mp, w, h, sarNum, sarDen) -> events.append(name).append(" size ").append(w).append('x').append(h).append(" sar ").append(sarNum).append(':').append(sarDen).append('\n'));
        // append returns the builder, and its length is above 0 right after appending, so the info
        // and error listeners always return true.
        player.setOnInfoListener((mp, what, extra) -> events.append(name).append(" info ").append(what).append('\n').length() > 0);
        player.setOnSeekCompleteListener(mp -> events.append(name).append(" seek complete at ").append(mp.getCurrentPosition()).append('\n'));
        player.setOnCompletionListener(mp -> events.append(name).append(" completion at ").append(mp.getCurrentPosition()).append('\n'));
        player.setOnErrorListener((mp, what, extra) -> events.append(name).append(" error ").append(what).append(',').append(extra).append('\n').length() > 0);
        return player;
    }

    @Test
    public void play() throws Exception {
        File logDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "armlog");
        // Logging is set up under the app files directory before any player is created.
        ARMXLog.init(RuntimeEnvironment.getApplication(), logDir.getPath());
        StringBuilder events = new StringBuilder();

        AsyncArmPlayer a = player("clip2s", events);
        a.setDataSource(new File("src/test/resources/media/clip2s.mp4").getAbsolutePath());
        a.prepareAsync();
        waitFor(() -> a.isPlaying(), 3000);
        // About 300 ms of playback before pause, then 200 ms so position and playing state are
        // read after the pause takes effect.
        Thread.sleep(300);
        a.pause();
        Thread.sleep(200);
        System.out.println("paused at " + a.getCurrentPosition() + " playing " + a.isPlaying() + " size " + a.getVideoWidth() + "x" + a.getVideoHeight() + " local " + a.isPlayLocalFile());
        // Seek to 1500 ms and resume; the wait that follows looks for the clip2s completion line.
        a.seekTo(1500);
        a.start();
        waitFor(() -> events.indexOf("clip2s completion") >= 0, 3000);

        AsyncArmPlayer b = player("clip1s", events);
        // The file is handed over as a FileMediaDataSource instead of a path; no start follows
        // prepareAsync, and the wait is for completion.
        b.setDataSource(new FileMediaDataSource(new File("src/test/resources/media/clip1s.mp4")));
        b.prepareAsync();
        waitFor(() -> events.indexOf("clip1s completion") >= 0, 3000);

        AsyncArmPlayer c = player("missing", events);
        // A path that does not exist; the wait here is for the error line, not completion.
        c.setDataSource("/no/such/file.mp4");
        c.prepareAsync();
        waitFor(() -> events.indexOf("missing error") >= 0, 3000);
        System.out.print(events);

        a.release();
        b.release();
        c.release();
        Thread.sleep(300);
        // getLogFilePath may give null, which both lines below handle: no lines are shown and 0 is
        // reported; otherwise the first four lines and the line count are printed.
        String logFile = ARMXLog.getLogFilePath(new Date());
        if (logFile != null) { Files.readAllLines(new File(logFile).toPath()).stream().limit(4).forEach(System.out::println); }
        System.out.println("log file " + logFile + ": " + (logFile == null ? 0 : Files.readAllLines(new File(logFile).toPath()).size()) + " lines");
    }
}
