/*
 * Stand-in for a VU telepresence unit (a device, not rebuilt here): answers the screen share
 * protocol on UDP port 7005 and saves the H.264 video that arrives there to a file.
 *
 *   java vu.VuUnit [--reject] [--out FILE] MEETING...
 *
 * Each "screenshare-getMeetings" gets one reply per meeting; each "screenshare-request" gets
 * "screenshare-accepted" (or "screenshare-rejected" with --reject) a second later, as a person
 * at the unit would answer; stop requests are printed. A line "end MEETING" on standard input
 * tells the program that spoke to the unit last, and the meeting is no longer announced.
 */
package vu;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VuUnit implements Closeable {

    public static final int PORT = 7005;

    private final DatagramSocket socket = new DatagramSocket(PORT);
    private final Set<String> meetings = ConcurrentHashMap.newKeySet();
    private final boolean reject;
    private final OutputStream video;
    private final Timer answers = new Timer(true);
    /** Where the last command came from. */
    private volatile SocketAddress program;
    private SocketAddress videoSender;
    private final Thread receiver = new Thread(this::receive, "vu-unit");
    /** What arrived, a line each: the commands and each new sender of video, with their sender. */
    public final List<String> log = new CopyOnWriteArrayList<String>();

    public VuUnit(boolean reject, File out, String... meetings) throws IOException {
        this.reject = reject;
        this.meetings.addAll(Arrays.asList(meetings));
        video = new FileOutputStream(out, true);
        socket.setReceiveBufferSize(8 << 20);
        receiver.start();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SocketAddress sender = packet.getSocketAddress();
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1).trim();
                if (text.startsWith("screenshare-")) {
                    program = sender;
                }
                if (text.equals("screenshare-getMeetings")) {
                    for (String meeting : meetings) {
                        send(meeting, sender);
                    }
                } else if (text.equals("screenshare-request")) {
                    log(text + " from " + sender);
                    answers.schedule(new TimerTask() {
                        public void run() {
                            send(reject ? "screenshare-rejected" : "screenshare-accepted", sender);
                        }
                    }, 1000);
                } else if (text.equals("screenshare-stop-request")) {
                    log(text + " from " + sender);
                } else {
                    if (!sender.equals(videoSender)) {
                        videoSender = sender;
                        log("video from " + sender);
                    }
                    video.write(buffer, 0, packet.getLength());
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    private void send(String text, SocketAddress to) {
        try {
            byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Ends the meeting: it is no longer announced, and the program is told. */
    public void end(String meeting) {
        meetings.remove(meeting);
        send("end " + meeting, program);
    }

    public void close() throws IOException {
        answers.cancel();
        socket.close();
        try {
            receiver.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        video.close();
    }

    public static void main(String[] args) throws IOException {
        boolean reject = false;
        File out = new File("vu-received.h264");
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            if (args[i].equals("--reject")) {
                reject = true;
            } else if (args[i].equals("--out")) {
                out = new File(args[++i]);
            }
        }
        VuUnit unit = new VuUnit(reject, out, Arrays.copyOfRange(args, i, args.length));
        System.out.println("VU unit on port " + PORT + ", meetings " + unit.meetings + ", video to " + out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.startsWith("end ")) {
                unit.end(line.substring(4).trim());
            }
        }
    }
}
