package velrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velrozo.VuScreenOptionsTest.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import vu.VuUnit;

/** Streamer's own main, pointed at this machine, against the VU unit stand-in. */
public class StreamerTest {

    @Test
    public void mainStreamsTheDesktopTwiceToTheHost() throws Exception {
        // The unit writes into this file; deleteOnExit removes it only when the JVM ends.
        File video = File.createTempFile("vu-received", ".h264");
        video.deleteOnExit();
        try (VuUnit unit = new VuUnit(false, video, "Board Room")) {
            Streamer.main(new String[] {"127.0.0.1"});
            Thread.sleep(1000);
            assertTrue(unit.log.contains("video from /127.0.0.1:43434"));
        }
        // x264 writes its version in the first picture of each encoder: once for each stream.
        String data = new String(Files.readAllBytes(video.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 turns each byte into one char, so binary data survives decoding. A limit of
        // -1 keeps trailing empty pieces, so the count is the number of pieces minus one even when
        // the marker ends the data: "aXbX" split on X gives three pieces, which means two markers.
        assertEquals(2, data.split("x264 - core", -1).length - 1);
    }

    /** Stop followed at once by a start, before the first picture and while streaming, to another host. */
    @Test
    public void stopThenStartAtOnceEndsTheOldStream() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        // Collects exceptions from any thread that dies of one; the check at the end expects none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        File video = File.createTempFile("vu-received", ".h264");
        video.deleteOnExit();
        try (VuUnit unit = new VuUnit(false, video, "Board Room")) {
            Properties prop = new Properties();
            prop.setProperty("CaptureType", "Desktop");
            prop.setProperty("ScreenIndex", "-1");
            Streamer s = new Streamer();
            s.setupImageSource(prop);
            s.startSendStream("127.0.0.1");
            // This stop comes before the first picture can have been sent.
            s.stopSendStream();
            s.startSendStream("127.0.0.1");
            waitFor(() -> unit.log.contains("video from /127.0.0.1:43434"));
            s.stopSendStream();
            s.startSendStream("10.9.0.1");
            waitFor(() -> unit.log.contains("video from /10.9.0.1:43434"));
            Thread.sleep(1000);
            s.stopSendStream();
            // The last entry the unit logged must be the connection from 10.9.0.1.
            assertEquals("video from /10.9.0.1:43434", unit.log.get(unit.log.size() - 1));
        }
        // Compared with an empty list, so a failure prints the collected exceptions.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }
}
