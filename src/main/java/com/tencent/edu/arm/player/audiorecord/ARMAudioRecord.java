/*
 * Captures PCM audio from an Android AudioRecord on its own handler thread and hands each read to
 * a DataCallback. The public start, pause, stop and destroy calls only set the reading flag and
 * post a message, so all recorder work runs in order on that one thread. A start message opens the
 * recorder if needed and then holds the thread in the read loop until the flag drops or the status
 * changes. Stop releases the recorder, and the next start builds a new one.
 */
package com.tencent.edu.arm.player.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.edu.arm.player.log.ARMLog;

import java.util.Arrays;

public class ARMAudioRecord implements IAudioRecord {

    /**
     * Called on the handler thread, not the caller's: onSuccess once per non-negative read,
     * onError for mapped negative read codes and for exceptions thrown in the read loop.
     */
    public  interface DataCallback {
        void onSuccess(byte[] data);
        void onError(Exception e);
    }
    private static final String TAG = "ARMAudioRecord";

    // 指定音频源, 输入
    public final static int DEFAULT_INPUT = MediaRecorder.AudioSource.MIC;

    /**
     * 16000 samples per second of 16-bit mono is 32000 bytes per second, so one default 2048-byte
     * read holds 64 ms of audio.
     */
    public final static int DEFAULT_SAMPLE_RATE_IN_HZ = 16000;
    //指定音频量化位数, 在AudioFormat类中指定了以下量化位数 ENCODING_PCM_16BIT, ENCODING_PCM_8BIT, ENCODING_PCM_FLOAT, ENCODING_DEFAULT
    public final static int DEFAULT_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    //每次读取音频缓存大小
    public final static int DEFAULT_BUFFER_SIZE_IN_BYTES = 2048;
    // 指定捕获音频的声道数目
    public static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    // 没有准备好
    public static final int STATUS_NO_READY = 0;
    // 准备好
    public static final int STATUS_READY = 1;
    // 已经在采集
    public static final int STATUS_START = 2;
    // 暂停采集
    public static final int STATUS_PAUSE = 3;
    // 停止采集
    public static final int STATUS_STOP = 4;

    private static final int MSG_START = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_DESTROY = 4;

    //音频输入配置
    private int mAudioSource;

    //采样率, 每秒的样本数
    private int mSampleRateInHz;

    //通道数目 这个参数指定是单声道还是立体声。
    private int mChannelConfig;

    //量化位数
    private int mAudioFormat;

    //缓存
    private byte[] mBuffer;

    // 状态
    private int mStatus;

    private HandlerThread mHandlerThread;

    private Handler mHandler;

    private DataCallback mDataCallback;

    /**
     * Size of the recorder's internal buffer, raised in the constructor to at least the platform
     * minimum; reads use mBuffer's length instead.
     */
    private int mBufferSizeInBytes;

    private AudioRecord mAudioRecord;
    /**
     * Written by the public calls on the caller's thread and read by the loop on the handler
     * thread, hence volatile; clearing it is what lets a running start message finish.
     */
    private volatile boolean mIsReading;


    public void setDataCallback(DataCallback dataCallback) {
        mDataCallback = dataCallback;
    }

    protected ARMAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, byte[] buffer) {
        mAudioSource = audioSource;
        mSampleRateInHz = sampleRateInHz;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSizeInBytes = bufferSizeInBytes;
        mBuffer = buffer;
        mStatus = STATUS_NO_READY;

        // getMinBufferSize returns a negative error code for unsupported parameters, and then the
        // max keeps the requested size.
        mBufferSizeInBytes = Math.max(mBufferSizeInBytes, AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat));
        createAudioRecord();
        createHandler();
    }

    private void createAudioRecord() {
        // Builds a recorder only when none is usable: after stop, destroy or a failed init the
        // status is STATUS_NO_READY, while READY, START or PAUSE keep the existing one, so a start
        // after pause resumes the same recorder.
        if (mStatus == STATUS_STOP || mStatus == STATUS_NO_READY) {
            mAudioRecord =
                    new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
            // Without the microphone permission, or with the microphone busy, the recorder is not
            // initialized and the status stays not ready, so executeStart does not start it.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            mStatus = STATUS_READY;
            ARMLog.i(TAG, "createAudioRecord, audio record ready");
        }
    }

    private void createHandler() {
        mHandlerThread = new HandlerThread("arm-audio-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_START: {
                        executeStart();
                        // readLoop blocks this thread until reading ends, so a message posted
                        // meanwhile waits in the queue; that is why the public calls clear
                        // mIsReading before posting.
                        executeReading();
                        break;
                    }
                    case MSG_PAUSE: {
                        executePause();
                        break;
                    }
                    case MSG_STOP: {
                        executeStop();
                        break;
                    }
                    case MSG_DESTROY: {
                        executeDestroy();
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void start() {
        mIsReading = true;
        mHandler.sendEmptyMessage(MSG_START);
    }

    @Override
    public void pause() {
        // Clearing the flag first ends a running read loop so the pause message can run; pause
        // keeps the recorder for a later start.
        mIsReading = false;
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    @Override
    public void stop() {
        mIsReading = false;
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void destroy() {
        mIsReading = false;
        // Only the recorder is released; the handler thread keeps running, so a later start
        // creates a new recorder.
        mHandler.sendEmptyMessage(MSG_DESTROY);
    }

    private void executeDestroy() {
        if (null != mAudioRecord) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mStatus = STATUS_NO_READY;
        ARMLog.i(TAG, "destroy");
    }

    private void executePause() {
        if (mStatus != STATUS_START) {
            ARMLog.w(TAG, "pause , audio record does not start!");
            return;
        }
        mAudioRecord.stop();
        mStatus = STATUS_PAUSE;
        ARMLog.i(TAG, "pause");
    }

    private void executeReading() {
        try {
            readLoop();
        } catch (Exception e) {
            handleError(e);
            // After an exception the recorder is released and the status reset, so the next start
            // rebuilds it.
            executeDestroy();
        }
    }

    private void executeStart() {
        createAudioRecord();
        if (mStatus == STATUS_NO_READY) {
            ARMLog.e(TAG, "audio record is not ready, should be init!");
            return;
        }
        if (mStatus == STATUS_START) {
            ARMLog.w(TAG, "audio record has started already!");
            return;
        } else {
            // Status is set before startRecording so readLoop's status check passes; from READY
            // this starts capture, from PAUSE it resumes it.
            mStatus = STATUS_START;
            mAudioRecord.startRecording();
            ARMLog.i(TAG, "start");
        }
    }

    private void executeStop() {
        // Accepts START or PAUSE; after stopping, the recorder is released and the status ends as
        // STATUS_NO_READY rather than STATUS_STOP.
        if (mStatus == STATUS_NO_READY || mStatus == STATUS_READY) {
            ARMLog.w(TAG, "stop , audio record does not start!");
            return;
        }
        mAudioRecord.stop();
        mStatus = STATUS_STOP;
        ARMLog.i(TAG, "stop");
        // 停止后释放
        executeDestroy();
    }

    private void handleError(Exception e) {
        if (mDataCallback != null) {
            mDataCallback.onError(e);
        }
    }

    private void handleErrorRead(int errCode) {
        Exception exception = null;
        switch (errCode) {
            case AudioRecord.ERROR_INVALID_OPERATION:
                exception = new Exception("the object isn't properly initialized");
                break;
            case AudioRecord.ERROR_BAD_VALUE:
                exception = new Exception("the parameters don't resolve to valid data and indexes");
                break;
            case AudioRecord.ERROR:
                exception = new Exception("unknown error");
                break;
            case AudioRecord.ERROR_DEAD_OBJECT:
                exception = new Exception("the object is not valid anymore and"
                        + "needs to be recreated. The dead object error code is not returned if some data was"
                        + "successfully transferred. In this case, the error is returned at the next read");
                break;
            // Other negative codes give no callback, and the read loop keeps going.
            default:
                return;
        }
        handleError(exception);
    }

    private void handleSuccess(byte[] data) {
        if (mDataCallback != null) {
            mDataCallback.onSuccess(data);
        }
    }

    private void readLoop() {
        // Ends when the recorder stops recording, the status leaves START, or mIsReading is
        // cleared; a read already blocked finishes first.
        while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && mStatus == STATUS_START
                && mIsReading) {
            // Reads up to the caller's buffer length, not mBufferSizeInBytes; with the defaults
            // that is 2048 bytes, or 1024 16-bit samples.
            int size = mAudioRecord.read(mBuffer, 0, mBuffer.length);
            if (size >= 0) {
                // A full read hands over the array, which is reused on every pass, so a callback
                // that keeps the data must copy it first; a shorter read hands over a copy of the
                // bytes read.
                handleSuccess(size == mBuffer.length ? mBuffer : Arrays.copyOf(mBuffer, size));
            } else {
                handleErrorRead(size);
            }
        }
    }

    /**
     * Returns one of the STATUS_ constants as last set on the handler thread, so right after
     * start() it can still show the earlier status.
     */
    public int getState() {
        return mStatus;
    }

    /**
     * The read buffer has no setter and can only be given through the six-argument constructor.
     */
    public static final class Builder {

        //音频输入配置
        private int mAudioSource;
        //采样率, 每秒的样本数
        private int mSampleRateInHz;
        //通道数目 这个参数指定是单声道还是立体声。
        private int mChannelConfig;
        //量化位数
        private int mAudioFormat;
        //每次读取数据大小的字节数
        private int mBufferSizeInBytes;
        // 缓存
        private byte[] mBuffer;

        public Builder() {
            // The default buffer is allocated here at the default size, so setBufferSizeInBytes
            // alone does not change how many bytes each read returns.
            this(DEFAULT_INPUT, DEFAULT_SAMPLE_RATE_IN_HZ, DEFAULT_CHANNEL_CONFIG, DEFAULT_ENCODING,
                    DEFAULT_BUFFER_SIZE_IN_BYTES, new byte[DEFAULT_BUFFER_SIZE_IN_BYTES]);
        }

        public Builder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes,
                       byte[] buffer) {
            this.mAudioSource = audioSource;
            this.mSampleRateInHz = sampleRateInHz;
            this.mChannelConfig = channelConfig;
            this.mAudioFormat = audioFormat;
            this.mBufferSizeInBytes = bufferSizeInBytes;
            this.mBuffer = buffer;
        }

        public ARMAudioRecord build() {
            // Each build creates a new recorder and a new handler thread, but every instance built
            // shares this builder's buffer array.
            return new ARMAudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes, mBuffer);
        }

        public Builder setAudioFormat(int audioFormat) {
            mAudioFormat = audioFormat;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            mAudioSource = audioSource;
            return this;
        }

        public Builder setBufferSizeInBytes(int bufferSizeInBytes) {
            mBufferSizeInBytes = bufferSizeInBytes;
            return this;
        }

        public Builder setChannelConfig(int channelConfig) {
            mChannelConfig = channelConfig;
            return this;
        }

        public Builder setSampleRateInHz(int sampleRateInHz) {
            mSampleRateInHz = sampleRateInHz;
            return this;
        }
    }

}
