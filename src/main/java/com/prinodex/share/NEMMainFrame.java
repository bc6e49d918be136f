/*
 * Abstract base for the application's top-level frame. Each constructor makes closing the frame
 * exit the application, stores the frame as the static instance, and centers it. Each constructor
 * then loads the window icon named by the build info, trying first a file path and then a class
 * resource. A static initializer pushes an EventQueueProxy onto the system event queue once, when
 * the class loads. Build info and the working-directory info file are created on first use and
 * reused after that.
 */
package com.prinodex.share;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * This Frame class contains some useful methods which may be used by subclasses.
 */
public abstract class NEMMainFrame extends JFrame {

    /**
     * Center the given dialog relative the toolbar.
     *
     * @param dlg The dialog to set.
     */
    public abstract void centerChildDialog(JDialog dlg);

    /**
     * Add a java.awt.Component to the right.
     *
     * @param c the java.awt.Component to add.
     */
    public abstract void addRightButton(Component c);

    static NMLogger logger = NMLogger.getLogger(NEMMainFrame.class);

    /**
     * Set only by the titled constructors; the others leave it null, and showAboutBox passes it on
     * as it is.
     */
    protected String _title;

    /**
     * The version string.
     */
    protected String Version;

    /**
     * Static singleton, set by the most recently constructed frame.
     */
    protected static NEMMainFrame instance;

    /**
     * Get the singleton frame.
     *
     * @return the most recently constructed frame
     */
    public static NEMMainFrame instance() {
        return instance;
    }


    /**
     * Info file of the working directory, created lazily.
     */
    private InfoFile _info;

    /**
     * Loaded lazily by getBuildInfo and shared by the icon lookup and the About box.
     */
    private BuildInfo buildInfo;
    

    public NEMMainFrame(String title) {
        super(title);
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A later frame replaces this one as the instance.
        instance = this;
        centerFrameOnScreen();
        _info = null;

        BuildInfo bi = getBuildInfo();
        // The icon name is tried first as a file path, relative to the process's working directory
        // when not absolute, and is used only if that file exists.
        File f = new File(bi.getIcon());
        URL imgURL = null;

        try {
            if(f.exists()) {
                imgURL = f.toURI().toURL();
            }
        }

        catch(MalformedURLException e) {
            logger.error("Error handling icon", e);
        }


        if(null == imgURL) {
            // As a fallback, the same name is looked up as a classpath resource, relative to this
            // class's package unless it starts with a slash. If neither lookup finds it, iconImage
            // stays null.
            imgURL = this.getClass().getResource(bi.getIcon());
        }
        if(imgURL != null) {
            iconImage = getToolkit().createImage(imgURL);
        }
        _title = title;
        setIcon();
    }

    public NEMMainFrame()
        throws HeadlessException {
        // Same setup as the titled constructors, except that _title stays null.
        super();
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        instance = this;
        centerFrameOnScreen();
        _info = null;
        BuildInfo bi = getBuildInfo();

        File f = new File(bi.getIcon());
        URL imgURL = null;

        try {
            if(f.exists()) {
                imgURL = f.toURI().toURL();
            }
        }

        catch(MalformedURLException e) {
            logger.error("Error handling icon", e);
        }


        if(null == imgURL) {
            imgURL = this.getClass().getResource(bi.getIcon());
        }

        if(imgURL != null) {
            iconImage = getToolkit().createImage(imgURL);
        }
        setIcon();


    }

    public NEMMainFrame(GraphicsConfiguration gc) {
        super(gc);
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        instance = this;
        centerFrameOnScreen();
        _info = null;
        BuildInfo bi = getBuildInfo();
        File f = new File(bi.getIcon());
        URL imgURL = null;
        try {
            if(f.exists()) {
                imgURL = f.toURI().toURL();
            }
        }

        catch(MalformedURLException e) {
            logger.error("Error handling icon", e);
        }

        if(null == imgURL) {
            imgURL = this.getClass().getResource(bi.getIcon());
        }

        if(imgURL != null) {
            iconImage = getToolkit().createImage(imgURL);
        }
        setIcon();
    }

    public NEMMainFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        instance = this;
        centerFrameOnScreen();
        _info = null;

        BuildInfo bi = getBuildInfo();
        File f = new File(bi.getIcon());
        URL imgURL = null;
        try {
            if(f.exists()) {
                imgURL = f.toURI().toURL();
            }
        }

        catch(MalformedURLException e) {
            logger.error("Error handling icon", e);
        }

        if(null == imgURL) {
            imgURL = this.getClass().getResource(bi.getIcon());
        }

        if(imgURL != null) {
            iconImage = getToolkit().createImage(imgURL);
        }
        _title = title;
        setIcon();
    }

    Image iconImage;


    public InfoFile getInfo() {
        // Built from the working directory on the first call and reused after that.
        if(null == _info) _info = new InfoFile(S.dirWork());
        return _info;
    }


    public void showAboutBox(boolean showOptions) {
        AboutDialog d = new AboutDialog(getBuildInfo(), _title, Version, showOptions);
        d.setVisible(true);
    }

    private BuildInfo getBuildInfo() {
        if(buildInfo == null) {
            // The file is read at most once per frame; later calls return the cached object.
            buildInfo = BuildInfo.getInstance(S.getWorkingFile("release.properties"));
        }
        return buildInfo;
    }

    public void pack() {
        super.pack();
        // Centering again after pack uses the packed size, whereas the constructors centered the
        // frame before any content was sized.
        centerFrameOnScreen();
    }


    static {
        // A static block runs once per class load, so one proxy is pushed however many frames are
        // built.
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        queue.push(new EventQueueProxy());
    }


    protected void centerFrameOnScreen() {
        this.setLocationRelativeTo(null);
    }

    private void setIcon() {
        this.setIconImage(iconImage);
    }

}
