/*
 * Runs ARMAudioRecord against a Robolectric shadow microphone that yields a rising byte counter at
 * real-time pace. It checks that the PCM captured over a start, pause, stop, restart and stop
 * cycle reaches the data callback complete, in order and with no errors. A second test swaps in a
 * shadow whose native setup fails, and checks that start leaves the recorder not ready. State
 * changes are polled, because the tests let them land some time after the call returns.
 */
package com.tencent.edu.arm.player.audiorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARMAudioRecordTest {
    @Test
    public void capturesMicrophonePcmUntilStopped() throws Exception {
        // One-element array, so the anonymous source can advance the counter. The counter runs on
        // across every read of both recording sessions.
        int[] next = {0};
        // A microphone giving bytes 0, 1, 2, ... in real time (16 kHz mono 16-bit: 32 bytes a ms).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) next[0]++;
                }
                try {
                    // Pacing the read as a real device would: a 4096-byte read sleeps 4096 / 32 =
                    // 128 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes and hands out nothing more.
                    return 0;
                }
                return size;
            }
        });
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        List<Exception> errors = new ArrayList<>();
        // A 4096-byte buffer, so each read pulls 128 ms of audio from the source above.
        ARMAudioRecord record = new ARMAudioRecord.Builder().setBufferSizeInBytes(4096).build();
        record.setDataCallback(new ARMAudioRecord.DataCallback() {
            public void onSuccess(byte[] data) {
                pcm.write(data, 0, data.length);
            }

            public void onError(Exception e) {
                errors.add(e);
            }
        });
        record.start();
        Thread.sleep(200);
        assertEquals(ARMAudioRecord.STATUS_START, record.getState());
        record.pause();
        // Waits up to 500 × 10 ms = 5 s for the pause to take effect.
        for (int i = 0; i < 500 && record.getState() != ARMAudioRecord.STATUS_PAUSE; i++) {
            Thread.sleep(10);
        }
        // Stopping a paused recorder and starting it again checks that a restart after pause and
        // stop captures again.
        record.stop();
        record.start();
        Thread.sleep(200);
        assertEquals(ARMAudioRecord.STATUS_START, record.getState());
        record.stop();
        // Waits up to 5 s for the second stop to bring the recorder back to not ready.
        for (int i = 0; i < 500 && record.getState() != ARMAudioRecord.STATUS_NO_READY; i++) {
            Thread.sleep(10);
        }
        assertEquals(ARMAudioRecord.STATUS_NO_READY, record.getState());
        assertEquals(0, errors.size());
        byte[] data = pcm.toByteArray();
        // The delivered total must be at least one 2048-byte block and a whole number of such
        // blocks.
        assertTrue(data.length >= 2048 && data.length % 2048 == 0);
        // Every byte the source produced must appear once and in order, because the counter is not
        // reset between sessions. For example, byte 300 must equal (byte) 300 = 44, since the cast
        // wraps at 256.
        for (int i = 0; i < data.length; i++) {
            assertEquals((byte) i, data[i]);
        }
    }

    /** A microphone that another app holds: the recorder's native setup fails. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attribution,
                long nativeRecord, int sharedHistoryMs, int halFlags) {
            // A negative status from native setup makes AudioRecord construction fail for every
            // recorder in this test.
            return -20;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void busyMicrophoneLeavesTheRecorderNotReady() throws Exception {
        ARMAudioRecord record = new ARMAudioRecord.Builder().build();
        record.start();
        Thread.sleep(100);
        // After the failed setup, start must not move the state away from not ready.
        assertEquals(ARMAudioRecord.STATUS_NO_READY, record.getState());
    }
}
