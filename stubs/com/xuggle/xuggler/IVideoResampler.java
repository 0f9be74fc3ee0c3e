/* Stand-in for the media library: scales pictures with FFmpeg's swscale, bicubic. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;

import static org.bytedeco.ffmpeg.global.swscale.*;

public class IVideoResampler {

    private final SwsContext context;

    private IVideoResampler(SwsContext context) {
        this.context = context;
    }

    public static IVideoResampler make(int outputWidth, int outputHeight, IPixelFormat.Type outputType,
                                       int inputWidth, int inputHeight, IPixelFormat.Type inputType) {
        return new IVideoResampler(sws_getContext(inputWidth, inputHeight, inputType.id,
                outputWidth, outputHeight, outputType.id, SWS_BICUBIC, null, null, (DoublePointer) null));
    }

    /** Scales the input into the output, which takes the input's time stamp. */
    public int resample(IVideoPicture output, IVideoPicture input) {
        output.frame.pts(input.frame.pts());
        return sws_scale(context, input.frame.data(), input.frame.linesize(), 0, input.getHeight(),
                output.frame.data(), output.frame.linesize());
    }
}
