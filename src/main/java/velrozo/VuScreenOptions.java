/*
 * Builds and runs a Swing panel that lets the user pick a capture source (a whole desktop, one
 * monitor, or an application window) and a destination (a meeting from a list, or an IP address),
 * then starts and stops streaming through a shared ScreenShare object. The constructor creates the
 * ScreenShare first, then fills the combo boxes from it and lays out the widgets. actionPerformed
 * is the single listener for every radio button and both Start and Stop, and it tells them apart
 * by action command. The Start and Stop buttons and the ScreenShare are static, so the window
 * listener in the static launcher can reach them, and each new panel replaces them.
 */
package velrozo;

import com.teamdev.jxdesktop.ui.Window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import net.miginfocom.swing.MigLayout;

public class VuScreenOptions extends JPanel
        implements ActionListener {

    static String shareScreen = "Share Screen";
    static String shareApplication = "Share Application";
    static String streamLabel = "Stream to";
    JLabel title;
    JLabel error;
    JRadioButton screenButton;
    JRadioButton appButton;
    JComboBox screenList;
    SteppedComboBox applicationList;
    /**
     * Static, so the most recently built panel owns these buttons; the window-closing handler
     * reads startButton's enabled state to tell whether a stream is running.
     */
    public static JButton startButton;
    public static JButton stopButton;

    public JRadioButton vustreamButton;
    public JRadioButton liveStreamButton;
    public JRadioButton ipStreamButton;

    public JTextField ipAddressField;
    public JTextArea errorStatus;

    /**
     * Static and shared with the launcher; constructing a panel or calling reconfigure replaces it
     * with a ScreenShare bound to that panel.
     */
    public static ScreenShare share;
    JComboBox streamtitle;
    ButtonGroup streamgroup;

    public VuScreenOptions() {
        super(new BorderLayout());
        // Must be assigned before the screen and application lists below are built, since both
        // read from it. Its first broadcast runs at once and may report to errorStatus.
        errorStatus = new JTextArea();
        share = new ScreenShare(this);

        //Create the radio buttons.
        screenButton = new JRadioButton(shareScreen);
        screenButton.setMnemonic(KeyEvent.VK_B);
        screenButton.setActionCommand(shareScreen);
        screenButton.setSelected(true);

        appButton = new JRadioButton(shareApplication);
        appButton.setMnemonic(KeyEvent.VK_C);
        appButton.setActionCommand(shareApplication);

        screenButton.addActionListener(this);
        appButton.addActionListener(this);

        title =
                new JLabel(createImageIcon("images/vuScreenConnect2.jpg"), JLabel.CENTER);

        //create combo box for screen/application list
        screenList = new JComboBox();
        screenList.setPreferredSize(new Dimension(150, 20));

        // Entries are added in a fixed order, and Start turns the selected index into a screen
        // index. With numberOfDisplays 3 the list reads "Entire Desktop", "Primary Monitor",
        // "Secondary Monitor #1", "Secondary Monitor #2"; with 1 it holds only "Entire Desktop".
        if (share.getNumberOfScreens() >= 1) {
            screenList.addItem("Entire Desktop");
        }

        for (int i = 1; i < share.numberOfDisplays; i++) {
            if (i == 1) {
                screenList.addItem("Primary Monitor");
            }

            screenList.addItem("Secondary Monitor #" + i);
        }

        // Holds window titles in the order ScreenShare reports them, and Start sends the selected
        // title as AppName.
        applicationList = new SteppedComboBox(getApplicationList());
        applicationList.setPreferredSize(new Dimension(150, 20));
        // The custom renderer cuts long titles to 45 characters and puts the full title in a
        // tooltip.
        applicationList.setRenderer(new MyComboBoxRenderer());

        //Group the source radio buttons.
        ButtonGroup group = new ButtonGroup();
        group.add(screenButton);
        group.add(appButton);

        vustreamButton = new JRadioButton("Local VU Systems");
        vustreamButton.setMnemonic(KeyEvent.VK_C);
        vustreamButton.setActionCommand("localvustream");
        vustreamButton.setSelected(true);
        vustreamButton.addActionListener(this);

        ipStreamButton = new JRadioButton("IP Address");
        ipStreamButton.setMnemonic(KeyEvent.VK_I);
        ipStreamButton.setActionCommand("ipaddress");
        ipStreamButton.setSelected(false);
        ipStreamButton.addActionListener(this);
        ipAddressField = new JTextField();
        ipAddressField.setEnabled(false);
        liveStreamButton = new JRadioButton("Live Broadcast");
        liveStreamButton.setMnemonic(KeyEvent.VK_D);
        liveStreamButton.setActionCommand("livebroadcast");
        liveStreamButton.setSelected(false);
        liveStreamButton.addActionListener(this);
        streamgroup = new ButtonGroup();
        streamgroup.add(vustreamButton);
        streamgroup.add(ipStreamButton);
        streamgroup.add(liveStreamButton);
        // Starts empty; refreshMeetingList later fills it with the keys of share.activemeetings.
        streamtitle = new SteppedComboBox(new Vector());

        streamtitle.setPreferredSize(new Dimension(150, 20));
        MigLayout radioLayout = new MigLayout();

        JPanel parentPanel = new JPanel(new MigLayout());
        JPanel radioPanel = new JPanel(radioLayout);
        radioPanel.add(screenButton);
        radioPanel.add(screenList, "wrap");
        radioPanel.add(appButton);
        radioPanel.add(applicationList, "wrap");
        // Keeps the application list at least 50 pixels wide, or 5% of the container if that is
        // wider.
        radioLayout.setComponentConstraints(applicationList, "width max(50, 5%)");

        radioPanel.setBorder(BorderFactory.createTitledBorder("Source:"));
        // Disabled at startup to match screenButton being selected. Start reads whichever list is
        // enabled to decide the capture type, so the enabled state must keep tracking the source
        // radio buttons.
        applicationList.setEnabled(false);

        JPanel streamToPanel = new JPanel(new MigLayout());
        streamToPanel.add(vustreamButton);
        streamToPanel.add(streamtitle, "wrap");

        streamToPanel.add(ipStreamButton);
        streamToPanel.add(ipAddressField, "span, grow, wrap");

        streamToPanel.add(liveStreamButton);
        // Disabled, so this destination can't be chosen. If it were chosen, Start would leave ret
        // false and nothing would change.
        liveStreamButton.setEnabled(false);

        streamToPanel.setBorder(BorderFactory.createTitledBorder("Stream to:"));

        parentPanel.add(radioPanel,"wrap");
        parentPanel.add(streamToPanel,"span, grow");

        radioPanel.setBackground(Color.WHITE);
        streamToPanel.setBackground(Color.WHITE);


        startButton = new JButton("Start");
        startButton.setActionCommand("Start");
        startButton.addActionListener(this);

        stopButton = new JButton("Stop");
        stopButton.setActionCommand("Stop");
        stopButton.addActionListener(this);
        // Only one of Start and Stop is enabled at a time. Start enables Stop only after a stream
        // starts successfully.
        stopButton.setEnabled(false);

        JPanel buttons = new JPanel(new MigLayout());

        buttons.setBackground(Color.WHITE);

        errorStatus.setEditable(false);
        errorStatus.setPreferredSize(new Dimension(495, 20));
        error = new JLabel("Error:");
        buttons.add(error);
        buttons.add(errorStatus, "wrap");
        buttons.add(startButton,"skip,split,center");
        buttons.add(stopButton,"center");



        parentPanel.setBackground(Color.WHITE);
        setBackground(Color.WHITE);
        this.add(title, BorderLayout.NORTH);
        this.add(parentPanel, BorderLayout.BEFORE_LINE_BEGINS);
        this.add(buttons,BorderLayout.SOUTH);
        this.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    }

    /**
     * Resolves the path relative to this object's runtime class and returns null if nothing is
     * found, after writing the path to standard error.
     */
    protected ImageIcon createImageIcon(String path,
                                        String description) {
        java.net.URL imgURL = getClass().getResource(path);

        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        }

        System.err.println("Couldn't find file: " + path);

        return null;
    }

    /**
     * Converts the windows reported by share into their titles, in the same order, for the
     * application combo box.
     */
    public Vector getApplicationList() {
        Vector applications = new Vector();
        List<Window> windows = share.getApplicationList();

        for (Window win : windows) {
            applications.add(win.getTitle());
        }

        return applications;
    }

    /**
     * Returns early while streamtitle is still null, which is the case inside the constructor
     * between creating share and building the combo box. Otherwise it replaces all entries with
     * the current meeting keys.
     */
    public void refreshMeetingList() {

        if (streamtitle == null)
        {
            return;
        }
        streamtitle.removeAllItems();
        Iterator iter = share.activemeetings.keySet().iterator();
        while(iter.hasNext())
        {
            streamtitle.addItem(iter.next());
        }
    }

    public void actionPerformed(ActionEvent e) {

        // Commands are matched without regard to case. The destination radio buttons switch which
        // destination input is enabled, and the source buttons switch which source list is
        // enabled.
        if (e.getActionCommand().equalsIgnoreCase("localvustream"))
        {
            streamtitle.setEnabled(true);
            ipAddressField.setEnabled(false);
        }
        else if (e.getActionCommand().equalsIgnoreCase("ipaddress"))
        {
            ipAddressField.setEnabled(true);
            streamtitle.setEnabled(false);
        }
        else if (e.getActionCommand().equalsIgnoreCase("livebroadcast"))
        {
            // live broadcast has no action
        }
        else if (e.getActionCommand().equalsIgnoreCase(shareScreen)) {
            screenList.setEnabled(true);
            applicationList.setEnabled(false);
        } else if (e.getActionCommand().equalsIgnoreCase(shareApplication)) {
            screenList.setEnabled(false);
            applicationList.setEnabled(true);
        } else if (e.getActionCommand().equalsIgnoreCase("Start")) {
            Properties prop = new Properties();

            // The enabled list stands in for the selected source.
            if (screenList.isEnabled()) {
                prop.setProperty("CaptureType", "Desktop");

                if (((String)screenList.getSelectedItem()).equalsIgnoreCase("Entire Desktop")) {
                    prop.setProperty("ScreenIndex", "-1");
                }

                // This always replaces the ScreenIndex set just above with the selected index
                // minus one: "Entire Desktop" at index 0 gives -1, "Primary Monitor" at 1 gives 0,
                // and "Secondary Monitor #1" at 2 gives 1.
                prop.setProperty("ScreenIndex",
                                 "" + (screenList.getSelectedIndex() - 1));
            } else if (applicationList.isEnabled()) {
                prop.setProperty("CaptureType", "Application");
                prop.setProperty("AppName",(String)applicationList.getSelectedItem());
            }

             // The image source is configured before startStreaming is called, so the stream
             // starts with the chosen capture settings.
             share.getStreamer().setupImageSource(prop);
           boolean ret = false;
           // Matched without regard to case, so "ipAddress" here still matches the button's
           // "ipaddress" command.
           if (streamgroup.getSelection().getActionCommand().equalsIgnoreCase("localvustream"))
           {
               ret = share.startStreaming((String)streamtitle.getSelectedItem(),true);
           }
           else if(streamgroup.getSelection().getActionCommand().equalsIgnoreCase("ipAddress"))
           {
               if (ipAddressField.getText().trim().matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))
               {

                   ret = share.startStreaming(ipAddressField.getText().trim(),false);
               }
              else
               {
                   ret = false;
               }
           }
          // On success, both source lists are locked so the source can't be changed while
          // streaming. They stay locked until Stop.
          if (ret)
          {
              startButton.setEnabled(false);
              stopButton.setEnabled(true);
              screenList.setEnabled(false);
              applicationList.setEnabled(false);

          }
        } else if (e.getActionCommand().equalsIgnoreCase("Stop")) {
            // Stops the streamer's send first, then the ScreenShare stream.
            share.getStreamer().stopSendStream();
            share.stopStream();

            startButton.setEnabled(true);
            stopButton.setEnabled(false);

            // Re-enables only the list that matches the selected source radio button, which
            // restores the rule that the enabled list marks the capture type.
            if (screenButton.isSelected()) {
                screenList.setEnabled(true);
            } else {
                applicationList.setEnabled(true);
            }
        }
    }

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     */
    protected static ImageIcon createImageIcon(String path) {
        java.net.URL imgURL = VuScreenOptions.class.getResource(path);

        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);

            return null;
        }
    }

    /**
     * Builds the frame on the event dispatch thread. Closing the window also exits the JVM because
     * of EXIT_ON_CLOSE.
     */
    private static void createAndShowGUI() {

        //Create and set up the window.
        JFrame.setDefaultLookAndFeelDecorated(true);

        final JFrame frame = new JFrame(
                "VU Telepresence Screen Connect");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 200);

        frame.addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent we) {
                        // A disabled Start button means a stream is running, so the Stop handler
                        // runs before share is shut down.
                        if (!startButton.isEnabled())
                        {
                            stopButton.doClick();
                        }

                        share.shutdown();
                    }
                }
        );
        //Create and set up the content pane.
        JComponent newContentPane = new VuScreenOptions();
        newContentPane.setOpaque(true); //content panes must be opaque

        newContentPane.setBackground(Color.WHITE);

        frame.setContentPane(newContentPane);
        frame.addWindowStateListener(new WindowStateListener() {

            public void windowStateChanged(WindowEvent e) {


                // Any maximize is undone at once, so the frame keeps its packed size.
                if(e.getNewState()==JFrame.MAXIMIZED_BOTH){
                frame.setExtendedState(JFrame.NORMAL);
                }

            }
        });
        //Display the window.
        frame.pack();
        frame.setVisible(true);

    }

    /**
     * Draws each application title cut to 45 characters. For example, a 60-character title shows
     * its first 45 characters, and the full text appears as the list's tooltip while that row is
     * selected.
     */
    class MyComboBoxRenderer extends BasicComboBoxRenderer {
        // This is the only method defined by ListCellRenderer.  We just
        // reconfigure the Jlabel each time we're called.

        public Component getListCellRendererComponent(
                JList list,
                Object value, // value to display
                int index, // cell index
                boolean isSelected, // is the cell selected
                boolean cellHasFocus) // does the cell have focus
        {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());

                // Index -1 is the closed combo box's own display rather than a popup row, so the
                // tooltip is set only for rows in the list.
                if (-1 < index) {
                    list.setToolTipText(value.toString());
                }
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setFont(list.getFont());

            // A null value is left as is and shown as an empty string below.
            if (value != null) {
                if (value.toString().length() > 45) {
                    value = value.toString().substring(0, 45);
                } else {
                    value = value.toString();
                }
            }

            setText((value == null) ? "" : value.toString());

            return this;
        }
    }

    public static void main(String[] args) {
        // If the look and feel can't be set, the exception is logged and the GUI is never
        // scheduled, because invokeLater sits inside the same try block.
        try {
            UIManager.setLookAndFeel(
                    "javax.swing.plaf.metal.MetalLookAndFeel");
            MetalLookAndFeel.setCurrentTheme(new
                    OceanTheme());
            UIManager.setLookAndFeel(new MetalLookAndFeel());
            //Schedule a job for the event dispatch thread:
            //creating and showing this application's GUI.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    createAndShowGUI();
                }
            });
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(VuScreenOptions.class.getName()).log(Level.SEVERE,
                    null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(VuScreenOptions.class.getName()).log(Level.SEVERE,
                    null,
                    ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(VuScreenOptions.class.getName()).log(Level.SEVERE,
                    null,
                    ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(VuScreenOptions.class.getName()).
                            log(Level.SEVERE, null, ex);
        }


    }
    /**
     * Runs the Stop button's handler through a programmatic click and then replaces the static
     * share with a new ScreenShare bound to this panel. The new instance's constructor takes
     * effect at once.
     */
    void reconfigure()
    {
        stopButton.doClick();
        share= new ScreenShare(this);
    }
}
