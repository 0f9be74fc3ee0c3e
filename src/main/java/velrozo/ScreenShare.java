/*
 * Discovers screen-share receivers on the local network over UDP, negotiates a stream to one of
 * them and hands the video itself to a Streamer. A background thread reads every reply arriving on
 * port 43334. It keeps a map of meeting name to sender address and answers accept, reject and end
 * messages by updating the parent's status label and start/stop buttons. A timer rebroadcasts the
 * meeting query every ten seconds and expires requests that get no answer. The receiver thread,
 * the timer thread and callers of startStreaming share pendingRequestStart, pendingRequestAddress
 * and streamingAddress, so a request must go out through startStreaming before an acceptance is
 * honoured.
 */
package velrozo;

import com.teamdev.jxcapture.video.Desktop;
import com.teamdev.jxdesktop.WindowManager;
import com.teamdev.jxdesktop.ui.Window;

import java.awt.Color;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenShare {

    /**
     * Bound to local port 43334 with broadcast enabled; it sends queries and requests to port 7005
     * and also receives every reply, so replies must be addressed to this port.
     */
    DatagramSocket clientSocket;
    Thread socketThread;
    List<String> meetings;
    /**
     * Maps meeting name to the host address of the unit that announced it. The receiver thread
     * writes it and startStreaming reads it, hence a concurrent map; a second announcement of the
     * same name overwrites the address.
     */
    ConcurrentHashMap<String,String> activemeetings=new ConcurrentHashMap();
    private final VuScreenOptions parent;
    Timer broadcastTimer;
    Streamer streamer=new Streamer();
     /**
      * Host that accepted the current request and is receiving video, or null when nothing is
      * streaming; it is compared with the address of an ended meeting to decide whether to stop.
      */
     String streamingAddress;

    public Streamer getStreamer() {
        return streamer;
    }
    

    public ScreenShare(VuScreenOptions parentOptions) {
        this.parent = parentOptions;
        try {
            // A SocketException here, for instance when port 43334 is already bound, goes to the
            // catch below, which closes what was opened and asks the parent to reconfigure.
            clientSocket = new DatagramSocket(43334);
            clientSocket.setBroadcast(true);
            socketThread = new Thread(new Runnable() {
                public void run() {
                    while(!clientSocket.isClosed())
                    try {
                        // A fresh 1024-byte buffer per packet; the String below decodes all of it,
                        // so a short message is followed by zero chars, which trim() removes
                        // because it strips every char up to U+0020. The contains checks are not
                        // affected by them.
                        byte[] receiveData = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        clientSocket.receive(receivePacket);
                        String meeting = new String(receivePacket.getData());
                        if(meeting.contains("screenshare-rejected")) {
                            // Clearing the start time stops the timer from also reporting a
                            // timeout for this request.
                            pendingRequestStart=-1;
                            parent.errorStatus.setText("Request rejected by " + receivePacket.getAddress().getHostAddress());
                            parent.errorStatus.setForeground(Color.red);
                            parent.stopButton.doClick();
                        } else if(meeting.contains("screenshare-accepted")) {
                            // An acceptance is ignored while the start button is enabled, and also
                            // when it comes from a host other than the one last asked; in both
                            // cases continue skips the meeting-list refresh.
                            if(parent.startButton.isEnabled()) {
                                continue;
                            }
                            if(pendingRequestAddress==null || !pendingRequestAddress.equals(receivePacket.getAddress())) {
                                continue;
                            }
                            // Clearing the pending address turns a repeated acceptance from the
                            // same host into a no-op.
                            pendingRequestAddress = null;
                            streamingAddress = receivePacket.getAddress().getHostAddress();
                            parent.errorStatus.setText("Streaming started to " + receivePacket.getAddress().getHostAddress());
                            parent.errorStatus.setForeground(Color.GREEN);
                            streamer.startSendStream(receivePacket.getAddress().getHostAddress());
                            pendingRequestStart=-1;
                        } else if(meeting.startsWith("end")) {
                            System.out.println("Robin:"+meeting+activemeetings.get(meeting.substring(4).trim()));
                            String address = activemeetings.remove(meeting.substring(4).trim());
                            if(streamingAddress!=null&&streamingAddress.trim().equalsIgnoreCase(address)) {
                                parent.errorStatus.setText("Stopping streaming to "+receivePacket.getAddress().getHostAddress());
                                parent.errorStatus.setForeground(Color.GREEN);
                                parent.stopButton.doClick();
                            }
                        } else {
                            // Any other payload is taken as a meeting announcement: the trimmed
                            // text becomes the name and the sender's address its value.
                            activemeetings.put(meeting.trim(), receivePacket.getAddress().getHostAddress());
                       }
                        parent.refreshMeetingList();
                    } catch (Exception ex) {
                        // A failure on one packet is logged and the loop goes on; it ends only
                        // once the socket is closed.
                        Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            socketThread.start();

        } catch (SocketException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
            shutdown();
            parent.reconfigure();
            
        }

        // The first run is immediate, then every 10000 ms. Because the timeout is checked only at
        // these ticks, a request sent at t = 5 s is 25 s old at the t = 30 s tick and expires at
        // the t = 40 s tick, 35 s after it was sent.
        broadcastTimer = new Timer();
        broadcastTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                sendMeetingBroadcast();    
                checkMeeting();
            }

            private void checkMeeting() {
                // -1 means no request is outstanding; it is set on send and cleared on accept,
                // reject, timeout and stop.
                if(pendingRequestStart==-1) 
                    return;
                if((System.currentTimeMillis()-pendingRequestStart)>=30000) {
                    pendingRequestStart=-1;
                    parent.errorStatus.setText("Request timed out");
                    parent.errorStatus.setForeground(Color.RED);
                    parent.stopButton.doClick();
                }
            }
        }, 0, 10000);
    }

    /**
     * Closing the socket makes the blocked receive fail and the receiver loop condition false;
     * cancelling the timer stops both the broadcasts and the timeout checks.
     */
    public void shutdown() {
        if (clientSocket != null) {
            clientSocket.close();
        }
        if (socketThread != null && socketThread.isAlive()) {
            socketThread.interrupt();
        }
        if (broadcastTimer != null) {
            broadcastTimer.cancel();
        }
    }

     int numberOfDisplays;

    public int getNumberOfScreens() {
        // Asks the capture library for the display count on every call and caches it in
        // numberOfDisplays.
        numberOfDisplays=Desktop.getNumberOfDisplays();
        return numberOfDisplays;
    }

    public List<Window> getApplicationList() {
        return WindowManager.getInstance().getVisibleWindows();
    }

    /**
     * Sends the query to every broadcast address found, on port 7005, and answers arrive later on
     * the receiver thread. The result also sets isUnreachable, which startStreaming checks before
     * any request.
     */
    public void sendMeetingBroadcast() {
        try {
            String message = "screenshare-getMeetings";
            List<String> addresses = getBroadcastAddresses();
            System.out.println(addresses.toString());
            if(addresses.size()==0) {
               isUnreachable=true;
               parent.errorStatus.setText("No network found");
               parent.errorStatus.setForeground(Color.red);
            } else
                isUnreachable=false;
            for(String address: addresses) {
                // The length given is message.length(), which equals the byte count here because
                // the message is plain ASCII.
                DatagramPacket sendPacket = new DatagramPacket(message.getBytes(), message.length(), InetAddress.getByName(address), 7005);
                clientSocket.send(sendPacket);
            }
        } catch (UnknownHostException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SocketException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Collects the broadcast address of each address on every interface that is up. Addresses
     * without one, such as IPv6 addresses, give null and are skipped, as are broadcasts starting
     * with "0.". A failure on one interface is logged and the rest are still scanned; an empty
     * list means no broadcast-capable network.
     */
    public List<String> getBroadcastAddresses() {
        List<String> addrList = new ArrayList<String>();
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Iterate all NICs (network interface cards)...
        while (interfaces.hasMoreElements()) {
            try {
                NetworkInterface ifc = interfaces.nextElement();
                if (!ifc.isUp())
                    continue;

                // Iterate all IP addresses assigned to each card...
                List<InterfaceAddress> addressesOfAnInterface = ifc.getInterfaceAddresses();
                Iterator<InterfaceAddress> iter = addressesOfAnInterface.iterator();
                while (iter.hasNext()) {
                    InterfaceAddress address = iter.next();
                    if(address.getBroadcast()!=null && !address.getBroadcast().getHostAddress().startsWith("0.") ) {
                        addrList.add(address.getBroadcast().getHostAddress());
                    }
                }
            } catch (SocketException ex) {
                Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return addrList;
    }

    /**
     * Starts true, so startStreaming refuses until the first broadcast, which the timer runs at
     * once, finds an address.
     */
    private boolean isUnreachable = true;
    /**
     * Milliseconds at which the outstanding request was sent, or -1; volatile because the caller,
     * the receiver thread and the timer thread all read and write it.
     */
    private volatile long pendingRequestStart = -1;
    /**
     * Host the last request went to; only an acceptance from this host starts streaming.
     */
    private volatile InetAddress pendingRequestAddress;
    
    /**
     * With isVU the address is a meeting name looked up in activemeetings; otherwise it is used as
     * a host name or IP. Returns true once the request is sent, and the stream itself starts
     * later, when the receiver thread sees the acceptance. Returns false if no network is known,
     * the meeting is unknown or sending fails.
     */
    public boolean startStreaming(String address,boolean isVU) {

        try {
            //send request 
            if(isUnreachable) {
                parent.errorStatus.setText("Network not initialized. Sharing cannot be started");
                parent.errorStatus.setForeground(Color.red);
                return false;
            }
            String startShare = "screenshare-request";
            //get address of this meeting
            InetAddress ipAddress;
            if(isVU) {
                if(address==null || activemeetings.get(address)==null) {
                   parent.errorStatus.setText("Cannot locate VU Unit to connect to..");
                   parent.errorStatus.setForeground(Color.red);
                   parent.stopButton.doClick();
               return false;
            } ipAddress = InetAddress.getByName(activemeetings.get(address));
            }else
                ipAddress=InetAddress.getByName(address);
            parent.errorStatus.setText("Sending request to " + address);
            parent.errorStatus.setForeground(Color.GREEN);
            
            DatagramPacket sendPacket = new DatagramPacket(startShare.getBytes(), startShare.length(), ipAddress, 7005);
            // Recorded before sending, so an acceptance arriving right after the send already
            // matches.
            pendingRequestAddress = ipAddress;
            clientSocket.send(sendPacket);
            // Starts the 30-second window that the timer checks.
            pendingRequestStart=System.currentTimeMillis();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
        }
      return false;
    }

   /**
    * Tells the receiving host to stop and forgets it, and does nothing when no stream was
    * accepted; only the request is sent here, and the Streamer is not touched.
    */
   void stopStream() {
               try {
           System.out.println("Streaming Address is"+streamingAddress);
           if(streamingAddress!=null) {
           String stopShare = "screenshare-stop-request";
           DatagramPacket sendPacket = new DatagramPacket(stopShare.getBytes(), stopShare.length(), InetAddress.getByName(streamingAddress), 7005);
           clientSocket.send(sendPacket);
           streamingAddress = null;
           pendingRequestStart=-1;
           }
        } catch (UnknownHostException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
        }
   }
}
