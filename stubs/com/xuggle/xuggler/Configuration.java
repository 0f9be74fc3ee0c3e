/* Stand-in for the media library: sets preset options on a coder through FFmpeg's AVOptions. */
package com.xuggle.xuggler;

import java.util.Properties;

import static org.bytedeco.ffmpeg.global.avutil.*;

public class Configuration {

    /** Sets each property as an option of the coder or its codec; returns 0, or the last error. */
    public static int configure(Properties properties, IStreamCoder coder) {
        int result = 0;
        for (String name : properties.stringPropertyNames()) {
            int ret = av_opt_set(coder.context, name, properties.getProperty(name), AV_OPT_SEARCH_CHILDREN);
            if (ret < 0) {
                System.err.println("Option " + name + " not set: " + IStreamCoder.av_err2str(ret));
                result = ret;
            }
        }
        return result;
    }
}
