/* Stand-in for the media library: an FFmpeg output (AVFormatContext) with one stream. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;

import java.util.Objects;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;

public class IContainer {

    public enum Type {
        WRITE
    }

    private AVFormatContext context;
    private AVStream stream;
    private IStreamCoder coder;

    public static IContainer make() {
        return new IContainer();
    }

    /** Opens the url for writing in the given format; throws when it cannot. */
    public int open(String url, Type type, IContainerFormat format) {
        AVFormatContext c = new AVFormatContext(null);
        int ret = avformat_alloc_output_context2(c, format.format, (String) null, url);
        if (ret >= 0) {
            AVIOContext pb = new AVIOContext(null);
            ret = avio_open(pb, url, AVIO_FLAG_WRITE);
            if (ret >= 0) {
                context = c.pb(pb);
                return ret;
            }
            avformat_free_context(c);
        }
        // Unlike Xuggler, whose IContainer.open reports failure with a negative return value, this
        // stub throws.
        throw new IllegalArgumentException("cannot open " + url + ": " + IStreamCoder.av_err2str(ret));
    }

    /** The stream takes the coder's settings when the header is written. */
    public void addNewStream(IStreamCoder coder) {
        this.coder = coder;
        stream = avformat_new_stream(Objects.requireNonNull(context, "container not open"), null);
    }

    public int writeHeader() {
        avcodec_parameters_from_context(stream.codecpar(), coder.context);
        stream.time_base(coder.context.time_base());
        return avformat_write_header(context, (AVDictionary) null);
    }

    public int writePacket(IPacket packet) {
        packet.packet.stream_index(stream.index());
        av_packet_rescale_ts(packet.packet, coder.context.time_base(), stream.time_base());
        return av_write_frame(context, packet.packet);
    }

    public int close() {
        int ret = av_write_trailer(context);
        avio_closep(context.pb());
        avformat_free_context(context);
        context = null;
        return ret;
    }
}
