/* Stand-in for the media library: options handed to FFmpeg as an AVDictionary. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVDictionary;

import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;

public class IMetaData {

    final AVDictionary dictionary = new AVDictionary(null);

    public static IMetaData make() {
        return new IMetaData();
    }

    public void setValue(String key, String value) {
        av_dict_set(dictionary, key, value, 0);
    }
}
