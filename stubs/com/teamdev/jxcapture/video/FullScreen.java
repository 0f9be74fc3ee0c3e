/* Stand-in for the screen capture library: all monitors together. */
package com.teamdev.jxcapture.video;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.function.Supplier;

public class FullScreen implements Supplier<Rectangle> {

    public Rectangle get() {
        Rectangle all = new Rectangle();
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            all = all.union(device.getDefaultConfiguration().getBounds());
        }
        return all;
    }
}
