/* Stand-in for the media library: an FFmpeg output format (muxer). */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVOutputFormat;

import static org.bytedeco.ffmpeg.global.avformat.*;

public class IContainerFormat {

    AVOutputFormat format;

    private IContainerFormat() {
    }

    public static IContainerFormat make() {
        return new IContainerFormat();
    }

    /** Picks the muxer by its short name, else by the url's or the mime type's. */
    public int setOutputFormat(String shortName, String url, String mimeType) {
        format = av_guess_format(shortName, url, mimeType);
        return format == null ? -1 : 0;
    }
}
