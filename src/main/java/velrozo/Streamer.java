/*
 * Captures the screen or one window and sends it as an H.264 stream over UDP. startSendStream runs
 * two threads. A capture thread takes about ten snapshots a second into a shared queue, and an
 * encoder thread drains the queue, turns each frame into 1280x720 YUV420P and writes packets to
 * the target host. Both loops run until the static shouldTerminate flag is set, which
 * stopSendStream does before joining them. setupImageSource is called before starting, because the
 * capture thread reads from the shared static imageCapture.
 */
package velrozo;

import com.teamdev.jxcapture.ImageCapture;
import com.teamdev.jxcapture.InterpolationMode;
import com.teamdev.jxcapture.video.Desktop;
import com.teamdev.jxcapture.video.FullScreen;
import com.teamdev.jxcapture.video.WindowSource;
import com.teamdev.jxdesktop.WindowManager;
import com.teamdev.jxdesktop.ui.Window;
import com.xuggle.xuggler.Configuration;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Streamer {
    
    /**
     * One capture object for the whole process, created when the class loads; every Streamer
     * instance shares its image source.
     */
    public static ImageCapture imageCapture;
    WindowManager windowManager = WindowManager.getInstance();  
    /**
     * Static and volatile, so one stop request ends the loops of every thread that reads it.
     */
    public static volatile boolean shouldTerminate=false;
    /**
     * Non-null while a stream is running; startSendStream uses it to refuse a second start.
     */
    private static Thread streamingThread;
    
    static  {
      imageCapture=ImageCapture.create();
     
    }
    
    /**
     * Reads CaptureType: "Desktop" picks a screen by ScreenIndex and "Application" picks a window
     * by title; any other value changes nothing.
     */
    public void setupImageSource(Properties properties) {
        if(properties.getProperty("CaptureType").equals("Desktop")) {
            int screen=Integer.parseInt(properties.getProperty("ScreenIndex"));
            // An index above 0 picks that display, while 0 or a negative value, such as main's
            // "-1", captures the full screen. Desktop frames are then scaled to 1280x720, the
            // encoder's size.
            if(screen>0) {
               imageCapture.setImageSource(new Desktop(screen));
            } else {
                imageCapture.setImageSource(new FullScreen());
            }
            imageCapture.resize(new Dimension(1280, 720), InterpolationMode.HighQualityBicubic);
        } else  if(properties.getProperty("CaptureType").equals("Application")) {
            String screenName=properties.getProperty("AppName");
            Window selectedWindow = null;
            List<Window> windows = windowManager.getAllWindows();
            for (Window window : windows) {
                // The first window whose title matches, ignoring case, wins; with no match the
                // previous source stays in place.
                if (window.getTitle().equalsIgnoreCase(screenName)) {
                    selectedWindow = window;
                    break;
                }
            }

            if (selectedWindow != null) {
                imageCapture.setImageSource(new WindowSource(selectedWindow));
            }
        }
    }
   
    /**
     * Sets the flag and waits for both threads to see it and leave their loops, so it blocks until
     * the encoder has closed its container.
     */
    public void stopSendStream() {
        shouldTerminate=true;
        try {
            // The old threads end before a new stream can clear the flag and take the port.
            if(streamingThread!=null)
                streamingThread.join();
            if(captureThread!=null)
                captureThread.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(Streamer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Only streamingThread is cleared; on the next stop, joining an already finished
        // captureThread returns at once.
        streamingThread=null;
    }


    
    /**
     * Clears the stop flag and, unless a stream is already running, starts capture and encoding
     * toward port 7005 of hostAddress.
     */
    public void startSendStream(final String hostAddress)  {
        shouldTerminate=false;
        // When a stream is already running, the call only clears the flag, so a stop that was
        // flagged but not yet joined is cancelled.
        if(streamingThread!=null)
            return;
   
        captureThread=new Thread(new Runnable() {
            
            public void run() {
                
                // Paces capture to one frame per 100 ms: a snapshot taking 30 ms is followed by a
                // 70 ms sleep, giving the 10 fps set on the coder. A frame that takes 100 ms or
                // more gets no sleep.
                while(!shouldTerminate) {
                    long startTime=System.currentTimeMillis();
                    BufferedImage screen = imageCapture.takeSnapshot().getImage();
                    // Frames are converted to 3-byte BGR before queueing, the form the converter
                    // below is created from; the queue has no size limit.
                    queue.add(convertToType(screen, BufferedImage.TYPE_3BYTE_BGR));
                    long frametime=System.currentTimeMillis()-startTime;
                    if(frametime<100) {
                        try {
                            Thread.sleep(100-frametime);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(Streamer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        });
        
        streamingThread=new Thread(new Runnable() {

            public void run() {
                IVideoResampler videoResampler=null;
                Collection<ICodec> codecs=ICodec.getInstalledCodecs();
                
                for(ICodec c:codecs) {
                    System.out.println(c.getName()+":"+c.canEncode());
                }
                
                // Uses the libx264 encoder; the stream is added to the container before the coder
                // is configured and opened.
                IStreamCoder coder=IStreamCoder.make(IStreamCoder.Direction.ENCODING, ICodec.findEncodingCodecByName("libx264"));
                
                IContainer container=IContainer.make();
                IContainerFormat outFormat=IContainerFormat.make();

// The UDP URL sends to port 7005 of the host and binds local port 43434.
outFormat.setOutputFormat("h264", "udp://"+hostAddress+":7005?localport=43434", null);
                try {
                    container.open("udp://"+hostAddress+":7005?localport=43434",IContainer.Type.WRITE, outFormat);
                } catch (Exception e) {
                     System.err.println("Don't know about host:"+hostAddress);
                     shouldTerminate=true;
                     return;
                }
                
                container.addNewStream(coder);
                
                 if (coder != null) {
                    InputStream is = null;
                    try {
                    int numPicturesInGOP = 10; // Use one's discretion with this.
                    coder.setNumPicturesInGroupOfPictures(numPicturesInGOP);
                    // Specifying a low target bit rate here means the encoder will aggressively
                    // employ methods designed to keep our video frames small, and fast to transmit.
                    coder.setBitRate(256000);
                    coder.setPixelType(IPixelFormat.Type.YUV420P);
                    coder.setHeight(720);
                    coder.setWidth(1280);
                    coder.setFlag(IStreamCoder.Flags.FLAG_QSCALE, false);
                    coder.setGlobalQuality(0);
                    // the time base along with our frame rate.
                    IRational frameRate = IRational.make(10, 1);
                    coder.setFrameRate(frameRate);
                    // A frame rate of 10/1 gives a time base of 1/10 s per tick.
                    coder.setTimeBase(IRational.make(frameRate.getDenominator(), frameRate.getNumerator()));

                    // Here we're using Properties objects to provide specific meta data to the
                    // coder instance that's to be used in encoding.
                    Properties props = new Properties();
                    is =Streamer.class.getResourceAsStream("libx264-lossless_ultrafast.ffpreset");
                    try {
                        // An IOException while reading the preset ends the whole process with
                        // status 1.
                        props.load(is);
                    } catch (IOException e) {
                        System.err.println(
                                "You need the libx264-normal.ffpreset file from the Xuggle distribution in your classpath.");
                        System.exit(1);
                    }
                    Configuration.configure(props, coder);

                    // Tune the encoder for low latency streaming.
                    IMetaData codecOptions = IMetaData.make();
                    codecOptions.setValue("tune", "zerolatency");

                    // Opening the coder
                    coder.open(codecOptions, null);
                  } catch (Exception ex) {
                        Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            Logger.getLogger(ScreenShare.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                
                // Stays -1 until the first frame, and all timestamps count from that frame.
                long firstTimeStamp = -1;
                IConverter converter=null;
                
                container.writeHeader();
                System.out.println("Wrote Header");
                IVideoPicture outFrame;
                
		int counter=0;

                 while (shouldTerminate==false) {
                    System.out.println("Writing frame");
                    BufferedImage bgrScreen = null;
                    // Polls every 50 ms while the queue is empty; it leaves with null only when a
                    // stop is requested, which ends the outer loop.
                    while(bgrScreen==null && !shouldTerminate) {
                        bgrScreen=queue.poll();
                        if(bgrScreen==null) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(Streamer.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    if(bgrScreen==null)
                        break;
                    IPacket packet=IPacket.make();
                     if(converter==null)
                            converter=ConverterFactory.createConverter(bgrScreen, IPixelFormat.Type.YUV420P);
                    long now = System.currentTimeMillis();
                    if (firstTimeStamp == -1) {
                        firstTimeStamp = now;
                    }
                    // Milliseconds since the first frame, times 1000, gives microseconds: a frame
                    // 250 ms in gets timestamp 250000.
                    long timeStamp = (now - firstTimeStamp)*1000; 
                    outFrame=converter.toPicture(bgrScreen, timeStamp);
                    if (videoResampler == null)
                    {
                      // Built once, from the first picture's size to a 1280x720 target in the same
                      // pixel format; each frame is then copied into a new 1280x720 picture.
                      videoResampler = IVideoResampler.make(1280, 720,outFrame.getPixelType(),outFrame.getWidth(), outFrame.getHeight(), outFrame.getPixelType());
                    }
                    IVideoPicture out = IVideoPicture.make(outFrame.getPixelType(), 1280, 720);
                    videoResampler.resample(out, outFrame);
                    out.setQuality(0);
                    
                    // Every tenth frame, when counter is 0, is forced to be an I-frame and the
                    // counter resets, matching the group size of 10; the other frames are
                    // P-frames.
                    if(counter%10==0) {
                        out.setKeyFrame(true);
                        out.setPictureType(IVideoPicture.PictType.I_TYPE);
                        counter=0;
                    } else {
                        out.setKeyFrame(false);
                        out.setPictureType(IVideoPicture.PictType.P_TYPE);
                     }

                    coder.encodeVideo(packet, out, 0);
                    counter++;
                    
                    // The encoder may hold frames back, so only complete packets are written.
                    if (packet.isComplete()) {
                        container.writePacket(packet);
                    }
                }
                // Reached after a stop request; releases the UDP port, the converter and the
                // coder.
                container.close();
                if(converter!=null)
                    converter.delete();
                coder.close();
            }
        });
        captureThread.start();
        streamingThread.start();

    }
   
    ConcurrentLinkedQueue<BufferedImage> queue=new ConcurrentLinkedQueue<BufferedImage>();
    private Thread captureThread;
    
    /**
     * Returns the source itself when it already has the target type, so the caller may get the
     * same object; otherwise it draws the source onto a new image of that type and size.
     */
    public static BufferedImage convertToType(BufferedImage sourceImage, int targetType)
    {
        BufferedImage image;

        // if the source image is already the target type, return the source image
        if (sourceImage.getType() == targetType)
            image = sourceImage;
 
        // otherwise create a new image of the target type and draw the new image
        else
        {
            image = new BufferedImage(sourceImage.getWidth(),
                    sourceImage.getHeight(), targetType);
            image.getGraphics().drawImage(sourceImage, 0, 0, null);
        }

        return image;
    }
    
    /**
     * Streams the full screen for 15 seconds, stops, waits 2 seconds and streams again, printing
     * each time whether the encoder thread is alive, to exercise stop and restart.
     */
    public static void main(String[] args) {
        try {
            // The host to stream to: the first argument, else the default address.
            String host = args.length > 0 ? args[0] : "192.168.7.22";
            Properties prop=new Properties();
            prop.setProperty("CaptureType","Desktop");
            prop.setProperty("ScreenIndex","-1");
            Streamer s=new Streamer();
            s.setupImageSource(prop);
            s.startSendStream(host);
            Thread.sleep(15000L);
            if(streamingThread!=null)
                System.out.println(streamingThread.isAlive());
            s.stopSendStream();
            Thread.sleep(2000L);
            s.setupImageSource(prop);
            s.startSendStream(host);
            Thread.sleep(15000L);
            if(streamingThread!=null)
                System.out.println(streamingThread.isAlive());
            s.stopSendStream();
        } catch (InterruptedException ex) {
            Logger.getLogger(Streamer.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
}
