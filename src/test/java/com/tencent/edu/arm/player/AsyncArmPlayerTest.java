/*
 * Drives AsyncArmPlayer on local media under Robolectric, recording every listener callback as a
 * string so the order of events can be compared. MEDIA and waitFor are shared with the other
 * player tests in this package.
 */
package com.tencent.edu.arm.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.edu.arm.player.datasource.FileMediaDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AsyncArmPlayerTest {
    /**
     * Relative to the working directory the tests run from.
     */
    static final String MEDIA = "src/test/resources/media/";

    /**
     * Polls for up to 5 s, idling the main looper every 5 ms so callbacks posted there are
     * delivered.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static AsyncArmPlayer player(List<String> events) {
        AsyncArmPlayer player = new AsyncArmPlayer();
        player.setOnPreparedListener(mp -> events.add("prepared " + mp.getDuration()));
        player.setOnVideoSizeChangedListener((mp, w, h, num, den) -> events.add("size " + w + "x" + h + " " + num + ":" + den));
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        player.setOnSeekCompleteListener(mp -> events.add("seek"));
        player.setOnCompletionListener(mp -> events.add("completion " + mp.getCurrentPosition()));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + "," + extra));
        return player;
    }

    @Test
    public void playsFileWithPauseSeekAndCompletion() throws Exception {
        List<String> events = new ArrayList<>();
        AsyncArmPlayer player = player(events);
        List<IMediaPlayer> from = new ArrayList<>();
        player.setOnBufferingUpdateListener((mp, percent) -> from.add(mp));
        player.setDataSource(new File(MEDIA + "clip2s.mp4").getAbsolutePath());
        player.prepareAsync();
        // Playback is already running at "info 3" without start() being called.
        waitFor(() -> events.contains("info 3"));
        assertTrue(player.isPlaying());
        // Size is reported before prepared, and nothing else comes first.
        assertEquals(List.of("size 64x48 1:1", "prepared 2000", "info 3"), events);
        // The buffering listener gets the inner player from getMediaPlayer, not the wrapper.
        assertSame(player.getMediaPlayer(), from.get(0));
        assertTrue(player.isPlayLocalFile());

        player.pause();
        waitFor(() -> !player.isPlaying());
        long pausedAt = player.getCurrentPosition();
        Thread.sleep(50);
        // Position stays frozen while paused.
        assertEquals(pausedAt, player.getCurrentPosition());

        player.seekTo(1500);
        waitFor(() -> events.contains("seek"));
        assertEquals(1500, player.getCurrentPosition());
        player.start();
        // Completion reports the full 2000 ms position and playback stops.
        waitFor(() -> events.contains("completion 2000"));
        assertFalse(player.isPlaying());
        player.release();
    }

    @Test
    public void playsFileMediaDataSourceWithPixelAspect() throws Exception {
        List<String> events = new ArrayList<>();
        AsyncArmPlayer player = player(events);
        player.setDataSource(new FileMediaDataSource(new File(MEDIA + "clip1s.mp4")));
        player.prepareAsync();
        waitFor(() -> events.contains("completion 1000"));
        // clip1s.mp4 reports a 4:3 sample aspect ratio.
        assertEquals(List.of("size 48x32 4:3", "prepared 1000", "info 3", "completion 1000"), events);
        assertEquals(4, player.getVideoSarNum());
        player.release();
    }

    @Test
    public void missingFileEndsInErrorListener() throws Exception {
        List<String> events = new ArrayList<>();
        AsyncArmPlayer player = player(events);
        player.setDataSource(MEDIA + "missing.mp4");
        player.prepareAsync();
        waitFor(() -> !events.isEmpty());
        // A missing file gives only an error event, and the player is not playable.
        assertEquals(List.of("error 1,-1004"), events);
        assertFalse(player.isPlayable());
        player.release();
    }
}
