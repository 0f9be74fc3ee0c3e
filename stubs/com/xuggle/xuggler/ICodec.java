/*
 * Stand-in for the media library (not served by any registry): a codec of the FFmpeg libraries
 * from org.bytedeco:ffmpeg, which do the work of every class in this package.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

import java.util.ArrayList;
import java.util.Collection;

import static org.bytedeco.ffmpeg.global.avcodec.*;

public class ICodec {

    final AVCodec codec;

    private ICodec(AVCodec codec) {
        this.codec = codec;
    }

    public static Collection<ICodec> getInstalledCodecs() {
        Collection<ICodec> codecs = new ArrayList<ICodec>();
        PointerPointer<?> opaque = new PointerPointer<Pointer>(1L).put(0, (Pointer) null);
        for (AVCodec c = av_codec_iterate(opaque); c != null; c = av_codec_iterate(opaque)) {
            codecs.add(new ICodec(c));
        }
        return codecs;
    }

    public static ICodec findEncodingCodecByName(String name) {
        AVCodec c = avcodec_find_encoder_by_name(name);
        return c == null ? null : new ICodec(c);
    }

    public String getName() {
        return codec.name().getString();
    }

    public boolean canEncode() {
        return av_codec_is_encoder(codec) != 0;
    }
}
