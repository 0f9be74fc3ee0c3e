/* Stand-in for the screen capture library: one window, at its current place on the screen. */
package com.teamdev.jxcapture.video;

import com.teamdev.jxdesktop.ui.Window;

import java.awt.Rectangle;
import java.util.function.Supplier;

public class WindowSource implements Supplier<Rectangle> {

    private final Window window;

    public WindowSource(Window window) {
        this.window = window;
    }

    public Rectangle get() {
        return window.getBounds();
    }
}
