/*
 * Abstract main application frame that reads version, logging and encryption settings and holds
 * the UI command dispatcher and the current user. getVersion fills the static Ver and Date fields
 * and the Version text from release.properties. It must run before testVersionToShowAboutBox,
 * which uses the alpha flag either to mark the work directory and open the About box, or to delete
 * those markers. initEncryption and initLogging switch features on from values in the model's ini
 * settings.
 */
package com.prinodex.share;

import com.prinodex.h4j.ECmd;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.Menu;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.UICommandDispatcher;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JDialog;

public abstract class NEMHolterFrame extends NEMMainFrame {

    protected UICommandDispatcher _dispatcher;

    /**
     * Static, so every frame shares these flags; getVersion sets _isAlpha from the build info.
     */
    public static boolean _isAlpha = false;
    public static boolean _isBeta = false;

    public static String Ver;
    public static String Date;

    public NEMHolterFrame()
        throws HeadlessException {
        super();
    }

    public NEMHolterFrame(GraphicsConfiguration gc) {
        super(gc);
    }

    public NEMHolterFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
    }

    public NEMHolterFrame(String title) {
        super(title);
    }

    protected void initEncryption() {
        String x = HolterApplicationModel.model().ini().f("Settings/UseEncryption");
        // A value counts as on when it contains "1", "on" or "true" anywhere, so "10" qualifies
        // but "TRUE" does not, because case matters. A missing or other value leaves the feature
        // as it was rather than turning it off.
        if(x != null && (x.contains("1") || x.contains("on") || x.contains("true"))) {
            Feature.ENCRYPTED_EXPORT_FILES.setActive(true);
        }
    }


    protected void initLogging() {

        String x = HolterApplicationModel.model().ini().f("Settings/DebugLogging");

        // make sure it is on
        if(x != null && (x.contains("1") || x.contains("on") || x.contains("true"))) {
            Feature.DEBUG_LOGGING.setActive(true);
        }

        // The feature may be active from the setting or from an earlier activation; if neither
        // applies, logging is left alone.
        if(!Feature.DEBUG_LOGGING.isActive()) return;

        LogManager lm = LogManager.getLogManager();
        Logger l = Logger.getLogger("com.prinodex");
        // If com.prinodex already logs at INFO, the existing configuration is kept. readConfiguration
        // would reset every logger.
        if(l.isLoggable(Level.INFO)) return;

        try {
            // The properties file is looked up relative to the package of the runtime subclass,
            // not necessarily this class.
            lm.readConfiguration(getClass().getResourceAsStream("debug-logging.properties"));
            Logger.getLogger("com.prinodex").info("Loging turned on from debug file at " + new Date());
        }
        catch(SecurityException e) {
            // Failures are printed rather than thrown, so startup continues; only an I/O failure
            // also reports through S.err.
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
            S.err("Error initializing logging");
        }
    }

    public abstract void runPatientDialog();

    public User currentUser = User.UNKNOWN;


    @Override
    public void centerChildDialog(JDialog dlg) {
        // Puts the dialog just under the menu: x is kept, and y is the menu's bottom edge on
        // screen plus S.hl(0.5). For example, a menu at screen y 40 and 30 high gives 70 plus that
        // gap. The menu must be showing, because getLocationOnScreen needs it on screen.
        Component xx = Menu.menuInstance;
        Point p = xx.getLocationOnScreen();
        int y = p.y + xx.getHeight();
        dlg.setLocation(dlg.getBounds().x, y + S.hl(0.5));
    }


    protected void testVersionToShowAboutBox() {
        // The About box opens on its own only for alpha or beta builds outside the anno and flash
        // modes. Such a run touches an alpha or beta file in the work directory, and any other run
        // deletes both of those files.
        if(!Opt.optInstance.isAnno() && !Opt.optInstance.isFlash() && (_isAlpha || _isBeta)) {
            S.touch(S.getInWorkDir(_isAlpha ? "alpha" : "beta"));
            _dispatcher.cmd(ECmd.CmdAbout);
        }
        else {
            S.rm(S.getInWorkDir("alpha"));
            S.rm(S.getInWorkDir("beta"));
        }
    }


    /**
     * Must run before testVersionToShowAboutBox, which reads _isAlpha. Ver keeps the text without
     * the release banner on one line, as a field value (the patient's Release); Version gets the
     * banner.
     */
    protected void getVersion() {

        BuildInfo bi = BuildInfo.getInstance(S.getWorkingFile("release.properties"));
        _isAlpha = bi.isAlpha();
        StringBuilder sb = new StringBuilder();
        sb.append(bi.getVersionString()).append(" ").
            append(Variation.getVariation()).append("\n").
            append(bi.getInfoString());


        Date = bi.getBuildTimeStampString();

        Version = sb.toString();
        // Ver is taken before the banner is appended, so it holds only the version text with
        // newlines turned into spaces.
        Ver = Version.replace('\n', ' ');
        // Hint for alpha/beta release detection
        if(_isAlpha) Version += "\nALPHA RELEASE\nNOT VALIDATED FOR CLINICAL USE\nCAVEAT EMPTOR !!!";
        else if(_isBeta) Version += "\nBETA RELEASE\nVALIDATED FOR CLINICAL USE";
    }

    /**
     * Returns null when the capture fails, for example when Robot cannot be created on the
     * platform; the error is only logged at debug level.
     */
    protected BufferedImage getSnap() {
        BufferedImage bi = null;
        try {
            Robot rob = new Robot();
            Rectangle rect = getBounds();
            bi = rob.createScreenCapture(rect);
        }
        catch(Exception e) {
            S.debug(e.toString());
        }
        return bi;
    }

    public static NEMHolterFrame instance() {
        // The cast fails if the most recent frame is not an NEMHolterFrame, and the result is null
        // before any frame is built.
        return (NEMHolterFrame)instance;
    }

}
