/* Stand-in for the media library: an FFmpeg output format (muxer). */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

import java.util.ArrayList;
import java.util.Collection;

import static org.bytedeco.ffmpeg.global.avformat.*;

public class IContainerFormat {

    AVOutputFormat format;

    private IContainerFormat(AVOutputFormat format) {
        this.format = format;
    }

    public static IContainerFormat make() {
        return new IContainerFormat(null);
    }

    public static Collection<IContainerFormat> getInstalledOutputFormats() {
        Collection<IContainerFormat> formats = new ArrayList<IContainerFormat>();
        PointerPointer<?> opaque = new PointerPointer<Pointer>(1L).put(0, (Pointer) null);
        for (AVOutputFormat f = av_muxer_iterate(opaque); f != null; f = av_muxer_iterate(opaque)) {
            formats.add(new IContainerFormat(f));
        }
        return formats;
    }

    /** Picks the muxer by its short name, else by the url's or the mime type's. */
    public int setOutputFormat(String shortName, String url, String mimeType) {
        format = av_guess_format(shortName, url, mimeType);
        return format == null ? -1 : 0;
    }
}
