/*
 * Stand-in for the screen capture library (not served by any registry): captures the current
 * image source's place on the screen through java.awt.Robot, scaled when resize was asked for.
 */
package com.teamdev.jxcapture;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.function.Supplier;

public class ImageCapture {

    private final Robot robot;
    private Supplier<Rectangle> source;
    private Dimension size;
    private InterpolationMode mode;

    private ImageCapture() throws AWTException {
        robot = new Robot();
    }

    public static ImageCapture create() {
        try {
            return new ImageCapture();
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The source gives the screen area to capture at each snapshot. */
    public void setImageSource(Supplier<Rectangle> source) {
        this.source = source;
    }

    /** Every later snapshot is scaled to this size. */
    public void resize(Dimension size, InterpolationMode mode) {
        this.size = size;
        this.mode = mode;
    }

    public Snapshot takeSnapshot() {
        BufferedImage image = robot.createScreenCapture(source.get());
        if (size != null) {
            BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(mode.key, mode.value);
            g.drawImage(image, 0, 0, size.width, size.height, null);
            g.dispose();
            image = scaled;
        }
        return new Snapshot(image);
    }

    public static class Snapshot {
        private final BufferedImage image;

        Snapshot(BufferedImage image) {
            this.image = image;
        }

        public BufferedImage getImage() {
            return image;
        }
    }
}
