/* Stand-in for the media library: makes the converter for images like the given one. */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;

import java.awt.image.BufferedImage;

public class ConverterFactory {

    public static IConverter createConverter(BufferedImage image, IPixelFormat.Type type) {
        return new IConverter(image.getWidth(), image.getHeight(), type);
    }
}
