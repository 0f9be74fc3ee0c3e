/*
 * Stand-in for the media library: turns TYPE_3BYTE_BGR images into pictures with FFmpeg's
 * swscale.
 */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;
import static org.bytedeco.ffmpeg.global.swscale.*;

public class IConverter {

    private final int width;
    private final int height;
    private final IPixelFormat.Type type;
    private final SwsContext context;
    private final BytePointer bgr;
    private final PointerPointer<BytePointer> source;
    private final IntPointer stride;

    IConverter(int width, int height, IPixelFormat.Type type) {
        this.width = width;
        this.height = height;
        this.type = type;
        context = sws_getContext(width, height, AV_PIX_FMT_BGR24, width, height, type.id, SWS_BICUBIC, null, null, (DoublePointer) null);
        bgr = new BytePointer((long) width * height * 3);
        source = new PointerPointer<BytePointer>(1L).put(0, bgr);
        stride = new IntPointer(new int[] {width * 3});
    }

    /** A picture of the image, with the time stamp in microseconds. */
    public IVideoPicture toPicture(BufferedImage image, long timeStamp) {
        if (image.getWidth() != width || image.getHeight() != height) {
            throw new IllegalArgumentException("image is not " + width + "x" + height);
        }
        bgr.put(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        IVideoPicture picture = IVideoPicture.make(type, width, height);
        sws_scale(context, source, stride, 0, height, picture.frame.data(), picture.frame.linesize());
        picture.frame.pts(timeStamp);
        return picture;
    }

    public void delete() {
        sws_freeContext(context);
    }
}
