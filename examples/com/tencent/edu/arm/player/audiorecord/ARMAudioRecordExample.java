/*
 * Gives Robolectric's ShadowAudioRecord a source that synthesises a 440 Hz sine at 16 kHz and
 * paces each read in real time, then builds an ARMAudioRecord with default settings, records for
 * 300 ms and stops. The data callback appends to one shared buffer, and after stop the buffer is
 * scanned for its highest sample. The state is printed after build, during capture and after stop.
 */
package com.tencent.edu.arm.player.audiorecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Does the host's part (a microphone hearing a 440 Hz tone, in real time) and a caller's: captures
 * PCM with the default settings for 300 ms, stops, and prints what arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class ARMAudioRecordExample {
    @Test
    public void capture() throws Exception {
        // Running sample index kept across reads, so the sine continues from one buffer into the
        // next without a jump.
        long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                ByteBuffer pcm = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.remaining() >= 2) {
                    // Amplitude 8000, 440 Hz at 16000 samples per second, little-endian 16-bit:
                    // sample 10 is 8000*sin(2π*440*10/16000) = 8000*sin(1.728) ≈ 7901 after
                    // truncation to short.
                    pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample[0]++ / 16000)));
                }
                try {
                    // 16 kHz mono 16-bit is 32 bytes per ms, so size / 32 sleeps as long as the
                    // audio lasts, e.g. 640 bytes sleep 20 ms; an interrupt returns 0 bytes read.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        StringBuilder errors = new StringBuilder();
        ARMAudioRecord record = new ARMAudioRecord.Builder().build();
        record.setDataCallback(new ARMAudioRecord.DataCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // ByteArrayOutputStream's own methods lock on the stream, so this block shares one
                // lock with toByteArray and size read from the test thread.
                synchronized (pcm) {
                    pcm.write(data, 0, data.length);
                }
            }

            @Override
            public void onError(Exception e) {
                // Stops adding once the text passes 200 characters, so repeated read errors cannot
                // flood the output.
                if (errors.length() < 200) {
                    errors.append(e.getMessage()).append('\n');
                }
            }
        });
        System.out.println("state after build " + record.getState());
        record.start();
        Thread.sleep(300);
        System.out.println("state while capturing " + record.getState());
        record.stop();
        Thread.sleep(200);
        // Peak starts at 0, so a silent or all-negative capture prints 0; with amplitude 8000 the
        // peak cannot exceed 8000.
        short peak = 0;
        {
            ByteBuffer all = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            while (all.remaining() >= 2) {
                peak = (short) Math.max(peak, all.getShort());
            }
        }
        // Bytes over 32 give milliseconds, e.g. 9600 bytes print as 300 ms.
        System.out.println("captured " + pcm.size() + " bytes (" + pcm.size() / 32 + " ms of 16 kHz mono 16-bit), peak " + peak
                + ", errors: " + (errors.length() == 0 ? "none" : "\n" + errors));
        System.out.println("state after stop " + record.getState());
    }
}
