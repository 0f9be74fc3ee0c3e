/* Stand-in for the desktop windows library: a top-level X11 window and its title. */
package com.teamdev.jxdesktop.ui;

import com.teamdev.jxdesktop.WindowManager;
import com.sun.jna.platform.unix.X11;

import java.awt.Rectangle;

public class Window {

    private final X11.Window id;
    private final String title;

    public Window(X11.Window id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Where the window is on the screen now. */
    public Rectangle getBounds() {
        return WindowManager.getInstance().getBounds(id);
    }
}
