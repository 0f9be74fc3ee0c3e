/* Stand-in for the screen capture library: how ImageCapture.resize scales, as a java.awt hint. */
package com.teamdev.jxcapture;

import java.awt.RenderingHints;

public enum InterpolationMode {
    HighQualityBicubic(RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    final RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
    final Object value;

    InterpolationMode(Object value) {
        this.value = value;
    }
}
