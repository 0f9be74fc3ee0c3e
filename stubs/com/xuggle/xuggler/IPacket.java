/* Stand-in for the media library: an encoded FFmpeg AVPacket, freed once unreachable. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVPacket;

import java.lang.ref.Cleaner;

import static org.bytedeco.ffmpeg.global.avcodec.*;

public class IPacket {

    static final Cleaner CLEANER = Cleaner.create();
    final AVPacket packet;
    boolean complete;

    private IPacket() {
        AVPacket p = av_packet_alloc();
        packet = p;
        CLEANER.register(this, () -> av_packet_free(p));
    }

    public static IPacket make() {
        return new IPacket();
    }

    /** True when the coder has put a whole encoded picture in it. */
    public boolean isComplete() {
        return complete;
    }
}
