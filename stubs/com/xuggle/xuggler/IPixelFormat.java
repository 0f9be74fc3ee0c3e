/* Stand-in for the media library: FFmpeg's pixel formats that the program uses. */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;

public class IPixelFormat {

    public enum Type {
        YUV420P(AV_PIX_FMT_YUV420P);

        /** FFmpeg's AVPixelFormat. */
        public final int id;

        Type(int id) {
            this.id = id;
        }
    }
}
