/*
 * Stand-in for the desktop windows library (not served by any registry): the titled top-level
 * windows of the X11 display, read with JNA; the visible ones are those that are mapped.
 */
package com.teamdev.jxdesktop;

import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.teamdev.jxdesktop.ui.Window;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class WindowManager {

    private static WindowManager instance;
    private final X11 x11 = X11.INSTANCE;
    private final X11.Display display = x11.XOpenDisplay(null);
    private final X11.Window root = x11.XDefaultRootWindow(display);

    public static synchronized WindowManager getInstance() {
        if (instance == null) {
            instance = new WindowManager();
        }
        return instance;
    }

    public List<Window> getAllWindows() {
        return windows(false);
    }

    public List<Window> getVisibleWindows() {
        return windows(true);
    }

    private synchronized List<Window> windows(boolean mappedOnly) {
        List<Window> windows = new ArrayList<Window>();
        PointerByReference children = new PointerByReference();
        IntByReference count = new IntByReference();
        if (x11.XQueryTree(display, root, new X11.WindowByReference(), new X11.WindowByReference(), children, count) == 0) {
            return windows;
        }
        for (int i = 0; i < count.getValue(); i++) {
            X11.Window id = new X11.Window(children.getValue().getNativeLong((long) i * NativeLong.SIZE).longValue());
            X11.XWindowAttributes attributes = new X11.XWindowAttributes();
            PointerByReference name = new PointerByReference();
            if (x11.XGetWindowAttributes(display, id, attributes) == 0
                    || (mappedOnly && attributes.map_state == X11.IsUnmapped)
                    || x11.XFetchName(display, id, name) == 0 || name.getValue() == null) {
                continue;
            }
            windows.add(new Window(id, name.getValue().getString(0)));
            x11.XFree(name.getValue());
        }
        if (children.getValue() != null) {
            x11.XFree(children.getValue());
        }
        return windows;
    }

    public synchronized Rectangle getBounds(X11.Window id) {
        X11.XWindowAttributes attributes = new X11.XWindowAttributes();
        IntByReference x = new IntByReference();
        IntByReference y = new IntByReference();
        x11.XGetWindowAttributes(display, id, attributes);
        x11.XTranslateCoordinates(display, id, root, 0, 0, x, y, new X11.WindowByReference());
        return new Rectangle(x.getValue(), y.getValue(), attributes.width, attributes.height);
    }
}
