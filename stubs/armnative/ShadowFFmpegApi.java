/*
 * Stand-in for the native armffmpeg library behind FFmpegApi (a Robolectric shadow): base64 by the
 * JDK; media metadata read from the file's MP4 tracks with jcodec's demuxer (null when the file
 * can't be opened as MP4). Durations in ms, sizes in bytes.
 */
package armnative;

import android.os.Bundle;

import com.tencent.edu.arm.player.ffmpeg.FFmpegApi;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

/**
 * Builds the metadata Bundle from the demuxer's tracks: the longest video or audio track gives the
 * duration, and the bitrate is the file size in bits over that duration. Where several tracks of
 * one kind exist, the last one's codec, size and rate keys win.
 */
@Implements(FFmpegApi.class)
public class ShadowFFmpegApi {
    @Implementation
    protected static String av_base64_encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Implementation
    protected static Bundle _nGetMediaMetaData(String filepath) {
        File file = new File(filepath);
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            Bundle meta = new Bundle();
            meta.putString("format", "mp4");
            meta.putLong("filesize", file.length());
            long duration = 0;
            for (DemuxerTrack track : demuxer.getVideoTracks()) {
                DemuxerTrackMeta m = track.getMeta();
                meta.putString("video_codec", String.valueOf(m.getCodec()).toLowerCase());
                meta.putInt("width", m.getVideoCodecMeta().getSize().getWidth());
                meta.putInt("height", m.getVideoCodecMeta().getSize().getHeight());
                meta.putInt("frames", m.getTotalFrames());
                meta.putDouble("fps", m.getTotalFrames() / m.getTotalDuration());
                duration = Math.max(duration, (long) (m.getTotalDuration() * 1000));
            }
            for (DemuxerTrack track : demuxer.getAudioTracks()) {
                DemuxerTrackMeta m = track.getMeta();
                meta.putString("audio_codec", String.valueOf(m.getCodec()).toLowerCase());
                if (m.getAudioCodecMeta() != null) {
                    meta.putInt("sample_rate", m.getAudioCodecMeta().getSampleRate());
                    meta.putInt("channels", m.getAudioCodecMeta().getChannelCount());
                }
                duration = Math.max(duration, (long) (m.getTotalDuration() * 1000));
            }
            meta.putLong("duration", duration);
            meta.putLong("bitrate", duration > 0 ? file.length() * 8000 / duration : 0);
            return meta;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
