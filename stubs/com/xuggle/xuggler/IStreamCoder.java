/* Stand-in for the media library: an FFmpeg encoder context (AVCodecContext). */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVFrame;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

public class IStreamCoder {

    public enum Direction {
        ENCODING
    }

    public enum Flags {
        FLAG_QSCALE(AV_CODEC_FLAG_QSCALE);

        final int flag;

        Flags(int flag) {
            this.flag = flag;
        }
    }

    final AVCodecContext context;
    private final AVCodec codec;
    private long lastTimeStamp = Long.MIN_VALUE;

    private IStreamCoder(AVCodec codec) {
        this.codec = codec;
        this.context = avcodec_alloc_context3(codec);
    }

    public static IStreamCoder make(Direction direction, ICodec codec) {
        return new IStreamCoder(codec.codec);
    }

    public void setNumPicturesInGroupOfPictures(int gops) {
        context.gop_size(gops);
    }

    public void setBitRate(int bitRate) {
        context.bit_rate(bitRate);
    }

    public void setPixelType(IPixelFormat.Type type) {
        context.pix_fmt(type.id);
    }

    public void setHeight(int height) {
        context.height(height);
    }

    public void setWidth(int width) {
        context.width(width);
    }

    public void setFlag(Flags flag, boolean value) {
        context.flags(value ? context.flags() | flag.flag : context.flags() & ~flag.flag);
    }

    public void setGlobalQuality(int quality) {
        context.global_quality(quality);
    }

    public void setFrameRate(IRational frameRate) {
        context.framerate(frameRate.toAVRational());
    }

    public void setTimeBase(IRational timeBase) {
        context.time_base(timeBase.toAVRational());
    }

    /** Opens the encoder with the options, which the encoder's own options take before its defaults. */
    public void open(IMetaData options, IMetaData unsetOptions) {
        // Unlike Xuggler, which fills unsetOptions with the options the codec did not use, this
        // stub ignores it; it also reads options without a null check, so the null that Xuggler
        // accepts fails here.
        int ret = avcodec_open2(context, codec, options.dictionary);
        av_dict_free(options.dictionary);
        if (ret < 0) {
            throw new IllegalStateException("cannot open encoder: " + av_err2str(ret));
        }
    }

    /**
     * Encodes the picture, its microsecond time stamp set in this coder's time base; the packet is
     * complete when the encoder gave one out.
     */
    public int encodeVideo(IPacket packet, IVideoPicture picture, int suggestedBufferSize) {
        // suggestedBufferSize is ignored in this stub, whereas Xuggler takes it as the buffer size
        // to allocate for the packet, or -1 to choose one itself.
        AVFrame frame = picture.frame;
        lastTimeStamp = Math.max(lastTimeStamp + 1, av_rescale_q(frame.pts(), av_make_q(1, 1000000), context.time_base()));
        frame.pts(lastTimeStamp);
        int ret = avcodec_send_frame(context, frame);
        if (ret >= 0) {
            ret = avcodec_receive_packet(context, packet.packet);
        }
        packet.complete = ret >= 0;
        return ret == AVERROR_EAGAIN() ? 0 : ret;
    }

    public void close() {
        avcodec_free_context(context);
    }

    static String av_err2str(int error) {
        byte[] text = new byte[AV_ERROR_MAX_STRING_SIZE];
        av_strerror(error, text, text.length);
        return new String(text).trim();
    }
}
