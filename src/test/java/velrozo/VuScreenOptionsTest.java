/*
 * Drives the VuScreenOptions window through ordered steps that share static state: one frame, its
 * panel, and a VuUnit that unit() replaces whenever a step needs a fresh log, a fresh video file
 * or rejecting behaviour. NAME_ASCENDING sorting makes the step names the run order, so later
 * steps rely on what earlier ones leave behind, such as the meeting found in step02 and the mode
 * buttons that steps switch back at their end. Widgets are changed only on the event thread
 * through invokeAndWait. Asynchronous results are polled with waitFor. Pictures are checked by
 * decoding the unit's saved video with an external ffmpeg and sampling pixel colours.
 */
package velrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import vu.VuUnit;

/**
 * The window's steps, run in order against the VU unit stand-in, in the private network
 * namespace (10.9.0.1) under Xvfb with two screens of 1280x800 and 1024x768 at the same origin.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VuScreenOptionsTest {

    /**
     * Longer than 45 characters, so step05 can check the shortened text shown in the list.
     */
    static final String TITLE = "Shared window whose title is longer than forty-five characters";
    static final String MEETING = "Board Room";
    /**
     * Null after step07 closes it, until step08 opens a new one; closeUnit allows for that.
     */
    static VuUnit unit;
    /**
     * The current unit's received video, which streamAndStop decodes.
     */
    static File video;
    static VuScreenOptions panel;
    static JFrame frame;

    /**
     * The coloured windows are opened before main runs. Because main returns nothing, the frame is
     * then found among all frames by its title once it is showing.
     */
    @BeforeClass
    public static void startUnitAndWindow() throws Exception {
        // Green, listed as an application, on both monitors; red, on the first monitor alone.
        window(TITLE, Color.GREEN, 650, 480, 200, 150);
        // Red covers x 1100 to 1250, past the second screen's 1024 width, so it shows only on the
        // first screen. Green, at 650 to 850 and 480 to 630, lies within both screens.
        window("Red", Color.RED, 1100, 300, 150, 150);
        unit(false);
        VuScreenOptions.main(new String[0]);
        waitFor(() -> Arrays.stream(Frame.getFrames())
                .anyMatch(f -> f.isShowing() && f.getTitle().equals("VU Telepresence Screen Connect")));
        frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.getTitle().equals("VU Telepresence Screen Connect")).findFirst().get();
        // The frame's content pane is the panel itself.
        panel = (VuScreenOptions) frame.getContentPane();
    }

    @AfterClass
    public static void closeUnit() throws Exception {
        if (unit != null) {
            unit.close();
        }
    }

    @Test
    public void step01WindowShowsTheControls() throws Exception {
        // One entry for the whole desktop and one for each of the two screens.
        assertEquals(Arrays.asList("Entire Desktop", "Primary Monitor", "Secondary Monitor #1"), items(panel.screenList));
        assertTrue(items(panel.applicationList).contains(TITLE));
        assertFalse(panel.applicationList.isEnabled());
        assertFalse(panel.ipAddressField.isEnabled());
        assertFalse(panel.liveStreamButton.isEnabled());
        assertFalse(VuScreenOptions.stopButton.isEnabled());
        // Switching to application and address mode swaps which controls are enabled; switching
        // back at the end leaves screen and meeting mode for the next steps.
        click(panel.appButton);
        click(panel.ipStreamButton);
        assertTrue(panel.applicationList.isEnabled() && !panel.screenList.isEnabled());
        assertTrue(panel.ipAddressField.isEnabled() && !panel.streamtitle.isEnabled());
        click(panel.screenButton);
        click(panel.vustreamButton);
        assertTrue(panel.screenList.isEnabled() && panel.streamtitle.isEnabled());
    }

    @Test
    public void step02FindsMeetings() throws Exception {
        // Meetings arrive asynchronously, so the list is polled until it holds the unit's meeting.
        waitFor(() -> items(panel.streamtitle).contains(MEETING));
        // The meeting name maps to the address of the host that announced it.
        assertEquals("10.9.0.1", VuScreenOptions.share.activemeetings.get(MEETING));
    }

    @Test
    public void step03StreamsTheChosenMonitorToAMeeting() throws Exception {
        onEdt(() -> panel.screenList.setSelectedItem("Secondary Monitor #1"));
        start(MEETING);
        // click waits for the handler to finish on the event thread, so the status can be read
        // straight away.
        assertEquals("Sending request to " + MEETING, panel.errorStatus.getText());
        assertFalse(panel.screenList.isEnabled() || panel.applicationList.isEnabled());
        assertTrue(VuScreenOptions.stopButton.isEnabled() && !VuScreenOptions.startButton.isEnabled());
        waitFor(() -> panel.errorStatus.getText().equals("Streaming started to 10.9.0.1"));
        // Monitor 1 is 1024x768, scaled to 1280x720: the green window shows, the red one is off it.
        BufferedImage picture = streamAndStop();
        // Screen 1 (1024x768) is scaled by 1.25 across and 0.9375 down. Point (937,520) maps back
        // to about (750,555), inside green. Point (1175,337) maps to about (940,359), where no
        // window lies.
        assertColor(Color.GREEN, picture.getRGB(937, 520));
        assertColor(Color.BLACK, picture.getRGB(1175, 337));
    }

    @Test
    public void step04StreamsTheDesktopToATypedAddress() throws Exception {
        // A fresh unit, so the video file holds only this stream.
        unit(false);
        onEdt(() -> panel.screenList.setSelectedItem("Entire Desktop"));
        onEdt(() -> panel.ipAddressField.setText("127.0.0.1"));
        click(panel.ipStreamButton);
        start(null);
        waitFor(() -> panel.errorStatus.getText().equals("Streaming started to 127.0.0.1"));
        BufferedImage picture = streamAndStop();
        // The desktop is 1280x800, scaled only vertically by 0.9. Point (1175,337) maps to about
        // (1175,374), inside red, and (750,500) maps to about (750,556), inside green.
        assertColor(Color.RED, picture.getRGB(1175, 337));
        assertColor(Color.GREEN, picture.getRGB(750, 500));
        // Back to meeting mode for the following steps.
        click(panel.vustreamButton);
    }

    @Test
    public void step04StartChecksTheAddressField() throws Exception {
        click(panel.ipStreamButton);
        // Requests already logged, to compare with after the failed attempts.
        long requests = unit.log.stream().filter(line -> line.startsWith("screenshare-request")).count();
        // An empty text, a non-numeric one and a three-part address must each leave Start enabled
        // and the screen list usable.
        for (String text : new String[] {"", "abc", "10.9.0"}) {
            onEdt(() -> panel.ipAddressField.setText(text));
            click(VuScreenOptions.startButton);
            assertTrue(VuScreenOptions.startButton.isEnabled() && panel.screenList.isEnabled());
        }
        // Allows time for any request that was sent anyway to reach the unit before the recount.
        Thread.sleep(1500);
        assertEquals(requests, unit.log.stream().filter(line -> line.startsWith("screenshare-request")).count());
        click(panel.vustreamButton);
    }

    @Test
    public void step05SharesOneApplicationWindow() throws Exception {
        unit(false);
        click(panel.appButton);
        onEdt(() -> panel.applicationList.setSelectedItem(TITLE));
        start(MEETING);
        waitFor(() -> panel.errorStatus.getText().equals("Streaming started to 10.9.0.1"));
        BufferedImage picture = streamAndStop();
        // The shared window fills the picture, so the centre and a point near the corner are both
        // green.
        assertColor(Color.GREEN, picture.getRGB(640, 360));
        assertColor(Color.GREEN, picture.getRGB(20, 20));
        assertTrue(panel.applicationList.isEnabled() && !panel.screenList.isEnabled());
        click(panel.screenButton);

        // A long title shows cut at 45 characters; its popup row's tooltip is the whole title.
        JList<Object> list = new JList<Object>();
        // Renders row 0 as selected and without focus.
        assertEquals(TITLE.substring(0, 45), ((JLabel) panel.applicationList.getRenderer()
                .getListCellRendererComponent(list, TITLE, 0, true, false)).getText());
        assertEquals(TITLE, list.getToolTipText());
    }

    @Test
    public void step06RequestRejected() throws Exception {
        // This unit rejects requests.
        unit(true);
        start(MEETING);
        waitFor(() -> panel.errorStatus.getText().equals("Request rejected by 10.9.0.1"));
        // Shown in red: an enabled text area paints its foreground.
        assertTrue(panel.errorStatus.isEnabled());
        // The colour is set asynchronously, hence the polling.
        waitFor(() -> Color.RED.equals(panel.errorStatus.getForeground()));
        waitFor(() -> VuScreenOptions.startButton.isEnabled() && panel.screenList.isEnabled());
        assertFalse(VuScreenOptions.stopButton.isEnabled());
    }

    @Test
    public void step06StartWithNoMeetingFound() throws Exception {
        onEdt(() -> {
            // Both actions run in one event-thread task, so no other event is handled between
            // clearing the meeting and pressing Start.
            panel.streamtitle.setSelectedIndex(-1);
            VuScreenOptions.startButton.doClick();
        });
        // The message is set during the click itself, with no unit contacted.
        assertEquals("Cannot locate VU Unit to connect to..", panel.errorStatus.getText());
        assertTrue(VuScreenOptions.startButton.isEnabled());
    }

    @Test
    public void step07RequestTimesOut() throws Exception {
        // With no unit left to answer, the request can only time out.
        unit.close();
        unit = null;
        start(MEETING);
        long started = System.currentTimeMillis();
        // Allows up to 45 s. The check below requires that at least 29 s passed before the timeout
        // message appeared.
        waitFor(() -> panel.errorStatus.getText().equals("Request timed out"), 45);
        assertTrue(System.currentTimeMillis() - started >= 29000);
        waitFor(() -> Color.RED.equals(panel.errorStatus.getForeground()));
        waitFor(() -> VuScreenOptions.startButton.isEnabled() && panel.screenList.isEnabled());
    }

    @Test
    public void step08StopBeforeTheUnitAnswers() throws Exception {
        // A new unit after step07; its meeting must appear again before Start.
        unit(false);
        waitFor(() -> items(panel.streamtitle).contains(MEETING));
        start(MEETING);
        click(VuScreenOptions.stopButton);
        // The unit accepts a second later, while Start is enabled: ignored, and what follows still counts.
        Thread.sleep(2000);
        assertTrue(VuScreenOptions.startButton.isEnabled() && !panel.errorStatus.getText().startsWith("Streaming"));
        // Ending the meeting must remove it from the list before the next step.
        unit.end(MEETING);
        waitFor(() -> !items(panel.streamtitle).contains(MEETING));
    }

    @Test
    public void step08StopThenStartAgainToAnotherAddress() throws Exception {
        unit(false);
        waitFor(() -> items(panel.streamtitle).contains(MEETING));
        // A small still window, captured and encoded fast: the stream's threads wait for pictures.
        click(panel.appButton);
        onEdt(() -> panel.applicationList.setSelectedItem(TITLE));
        start(MEETING);
        // Video arrives from port 43434, and stop requests from 43334, as the unit logs them.
        waitFor(() -> unit.log.contains("video from /10.9.0.1:43434"));
        stop();
        waitFor(() -> unit.log.contains("screenshare-stop-request from /10.9.0.1:43334"));
        assertTrue(VuScreenOptions.startButton.isEnabled() && panel.applicationList.isEnabled());

        // A second stream, now to a typed address, right after the first was stopped.
        onEdt(() -> panel.ipAddressField.setText("127.0.0.1"));
        click(panel.ipStreamButton);
        start(null);
        waitFor(() -> unit.log.contains("video from /127.0.0.1:43434"));
        stop();
        // Restores meeting and screen modes for the next steps.
        click(panel.vustreamButton);
        click(panel.screenButton);
    }

    @Test
    public void step09MeetingEnds() throws Exception {
        start(MEETING);
        waitFor(() -> panel.errorStatus.getText().equals("Streaming started to 10.9.0.1"));
        // When the unit ends the meeting, the window must stop its stream by itself.
        unit.end(MEETING);
        waitFor(() -> panel.errorStatus.getText().equals("Stopping streaming to 10.9.0.1"));
        waitFor(() -> unit.log.contains("screenshare-stop-request from /10.9.0.1:43334"));
        waitFor(() -> !items(panel.streamtitle).contains(MEETING) && VuScreenOptions.startButton.isEnabled());
    }

    @Test
    public void step10ClosingTheWindowStopsTheStream() throws Exception {
        unit(false);
        waitFor(() -> items(panel.streamtitle).contains(MEETING));
        start(MEETING);
        waitFor(() -> panel.errorStatus.getText().equals("Streaming started to 10.9.0.1"));
        // The program's own listener, without the exit that JFrame does after it.
        onEdt(() -> {
            // Calls each listener directly, so the frame's exit never runs.
            for (WindowListener listener : frame.getWindowListeners()) {
                listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        waitFor(() -> unit.log.contains("screenshare-stop-request from /10.9.0.1:43334"));
        // Closing must also close the share's socket and end its thread within 5 s.
        assertTrue(VuScreenOptions.share.clientSocket.isClosed());
        VuScreenOptions.share.socketThread.join(5000);
        assertFalse(VuScreenOptions.share.socketThread.isAlive());
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
    }

    /**
     * Closes any current unit before opening another one with a new video file, so later checks
     * see only the new unit's log and video.
     */
    static void unit(boolean reject) throws Exception {
        if (unit != null) {
            unit.close();
        }
        video = File.createTempFile("vu-received", ".h264");
        video.deleteOnExit();
        unit = new VuUnit(reject, video, MEETING);
    }

    static void window(String title, Color color, int x, int y, int width, int height) throws Exception {
        onEdt(() -> {
            JFrame window = new JFrame(title);
            // Without decorations the colour fills exactly the given bounds.
            window.setUndecorated(true);
            window.getContentPane().setBackground(color);
            window.setBounds(x, y, width, height);
            window.setVisible(true);
        });
        // Half a second for the window to appear before the next step.
        Thread.sleep(500);
    }

    /** Chooses the meeting, or the typed address when null, and presses Start. */
    static void start(String meeting) throws Exception {
        if (meeting != null) {
            onEdt(() -> panel.streamtitle.setSelectedItem(meeting));
        }
        click(VuScreenOptions.startButton);
    }

    static void stop() throws Exception {
        click(VuScreenOptions.stopButton);
        // Gives the stop half a second to take effect.
        Thread.sleep(500);
    }

    /** Lets the stream run, stops it, and gives the last picture that the unit saved, decoded by ffmpeg. */
    static BufferedImage streamAndStop() throws Exception {
        // Waits until some video has arrived, then lets two more seconds of pictures come in.
        waitFor(() -> video.length() > 0);
        Thread.sleep(2000);
        stop();
        File png = File.createTempFile("picture", ".png");
        png.deleteOnExit();
        // With -update 1, ffmpeg keeps overwriting the single PNG, so it ends up holding the last
        // frame. -y is needed because createTempFile has already created that file.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", video.getPath(), "-update", "1",
                png.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        BufferedImage picture = ImageIO.read(png);
        // Every stream must have been scaled to 1280x720.
        assertEquals(1280 * 720, picture.getWidth() * picture.getHeight());
        return picture;
    }

    static void assertColor(Color expected, int rgb) {
        Color actual = new Color(rgb);
        // The sum of the channel differences must stay under 90 to allow for encoding loss: green
        // (0,255,0) against (20,230,10) gives 55 and passes.
        assertTrue("expected " + expected + ", was " + actual, Math.abs(expected.getRed() - actual.getRed())
                + Math.abs(expected.getGreen() - actual.getGreen()) + Math.abs(expected.getBlue() - actual.getBlue()) < 90);
    }

    /**
     * Copies the combo box entries in their order.
     */
    static List<Object> items(JComboBox<?> box) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < box.getItemCount(); i++) {
            items.add(box.getItemAt(i));
        }
        return items;
    }

    static void click(AbstractButton button) throws Exception {
        onEdt(button::doClick);
    }

    /**
     * Waits until the action has run; an exception thrown in it comes back wrapped in an
     * InvocationTargetException.
     */
    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Also used by StreamerTest, where panel may be null, hence the check in the message.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20);
    }

    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // Checks the condition first, so a true condition returns at once. Otherwise it polls
        // every 200 ms and fails, showing the current status, once the time runs out.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(200)) {
            assertTrue("timed out, status: " + (panel == null ? null : panel.errorStatus.getText()),
                    System.currentTimeMillis() < end);
        }
    }
}
