/*
 * Checks that ARMPlayerPool prepares at most two sources at a time, picking them by preload
 * priority, and that it plays prepared sources and frees slots on removal and reset. The prepared
 * listener records each file name and must hand the player back with notifyPrepared. Sources are
 * temporary copies of the test clips so every name is distinct.
 */
package com.tencent.edu.arm.player;

import static com.tencent.edu.arm.player.AsyncArmPlayerTest.MEDIA;
import static com.tencent.edu.arm.player.AsyncArmPlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARMPlayerPoolTest {
    private final List<String> prepared = new ArrayList<>();
    private ARMPlayerPool pool;

    @Before
    public void setUp() {
        // Two slots: at most two sources can be prepared at once.
        pool = new ARMPlayerPool(2);
        pool.setPreparedListener(mp -> {
            prepared.add(new File(mp.getDataSource()).getName());
            // The pool needs this call to count the player as prepared.
            pool.notifyPrepared(mp);
        });
    }

    @After
    public void tearDown() {
        pool.release();
    }

    private static String copy(String name, String clip) throws Exception {
        File file = File.createTempFile(name, ".mp4");
        Files.copy(new File(MEDIA + clip).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getPath();
    }

    @Test
    public void preparesByPriorityAndPlaysPreloaded() throws Exception {
        String low = copy("low", "clip1s.mp4");
        String high = copy("high", "clip2s.mp4");
        String mid = copy("mid", "clip1s.mp4");
        String tie = copy("tie", "clip1s.mp4");
        pool.setDataSource(new String[] {low});
        pool.addPreload(high, 5);
        pool.addPreload(mid, 3);
        pool.addPreload(tie, 3);
        // With two slots high (5) and mid (3) win; tie has the same priority as mid but was added
        // later, and low has none.
        pool.prepareAsync();
        waitFor(() -> prepared.size() == 2);
        assertTrue(pool.isPreload(high) && pool.isPreload(mid));
        assertFalse(pool.isPreload(tie) || pool.isPreload(low));

        pool.playPreload(high);
        waitFor(pool::isPlaying);
        // Duration is in milliseconds: 2000 for clip2s.mp4.
        assertEquals(2000, pool.getDuration());
        pool.pause();
        waitFor(() -> !pool.isPlaying());
        long pausedAt = pool.getCurrentPosition();
        pool.start();
        waitFor(pool::isPlaying);
        assertTrue(pool.getCurrentPosition() >= pausedAt);

        // A new preload waits for a free slot; removing one frees it for the next by priority.
        pool.prepareAsync();
        pool.removePreload(high);
        pool.prepareAsync();
        // The freed slot goes to tie, the highest remaining priority, not to low.
        waitFor(() -> prepared.size() == 3);
        assertTrue(pool.isPreload(tie));
        assertFalse(pool.isPreload(low));
    }

    @Test
    public void playingUrlPlaysOnAndResetFreesTheSlots() throws Exception {
        String a = copy("one", "clip2s.mp4");
        String b = copy("two", "clip1s.mp4");
        String c = copy("three", "clip1s.mp4");
        pool.setDataSource(new String[] {a, b});
        pool.prepareAsync();
        waitFor(() -> prepared.size() == 2);
        pool.playPreload(a);
        waitFor(pool::isPlaying);
        // Asking again for the source already playing must not stop it.
        pool.playPreload(a);
        Thread.sleep(100);
        assertTrue(pool.isPlaying());

        // Reset stops playback and drops preloads, so c can then take a slot.
        pool.reset();
        assertFalse(pool.isPlaying() || pool.isPreload(b));
        pool.addPreload(c, 0);
        pool.prepareAsync();
        waitFor(() -> pool.isPreload(c));
    }
}
