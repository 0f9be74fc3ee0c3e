/*
 * Stand-in for the media library: an FFmpeg AVFrame whose time stamp is in microseconds, freed
 * once unreachable.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVFrame;

import static org.bytedeco.ffmpeg.global.avutil.*;

public class IVideoPicture {

    public enum PictType {
        I_TYPE(AV_PICTURE_TYPE_I), P_TYPE(AV_PICTURE_TYPE_P);

        final int id;

        PictType(int id) {
            this.id = id;
        }
    }

    /** libavutil/frame.h's flag, which the presets leave out. */
    private static final int AV_FRAME_FLAG_KEY = 1 << 1;

    public final AVFrame frame;
    private final IPixelFormat.Type type;

    private IVideoPicture(IPixelFormat.Type type, int width, int height) {
        this.type = type;
        AVFrame f = av_frame_alloc();
        f.format(type.id).width(width).height(height);
        if (av_frame_get_buffer(f, 0) < 0) {
            av_frame_free(f);
            throw new OutOfMemoryError("no picture of " + width + "x" + height);
        }
        frame = f;
        IPacket.CLEANER.register(this, () -> av_frame_free(f));
    }

    public static IVideoPicture make(IPixelFormat.Type type, int width, int height) {
        return new IVideoPicture(type, width, height);
    }

    public IPixelFormat.Type getPixelType() {
        return type;
    }

    public int getWidth() {
        return frame.width();
    }

    public int getHeight() {
        return frame.height();
    }

    public void setQuality(int quality) {
        frame.quality(quality);
    }

    public void setKeyFrame(boolean keyFrame) {
        frame.flags(keyFrame ? frame.flags() | AV_FRAME_FLAG_KEY : frame.flags() & ~AV_FRAME_FLAG_KEY);
    }

    public void setPictureType(PictType pictType) {
        frame.pict_type(pictType.id);
    }
}
