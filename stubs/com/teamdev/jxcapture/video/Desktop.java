/* Stand-in for the screen capture library: one monitor, by its index among the screen devices. */
package com.teamdev.jxcapture.video;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.function.Supplier;

public class Desktop implements Supplier<Rectangle> {

    private final int index;

    public Desktop(int index) {
        this.index = index;
    }

    public static int getNumberOfDisplays() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
    }

    public Rectangle get() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[index]
                .getDefaultConfiguration().getBounds();
    }
}
