/*
 * Runs an ECG analysis for a patient on a background thread. Static go validates the source files,
 * closes the current patient, then starts a thread whose run makes two native passes through
 * NmsProxy while holding a lock on the ini object, reopens the patient and dispatches the
 * configured after-analysis review command. Listeners registered on the instance receive time,
 * status, cancelable and completion events, each delivered on the Swing event thread. The static
 * _isCalibration flag is shared by validation, ignoreFlash and runAfter, and is cleared when
 * validation fails or a run ends. Reprocessing takes a separate path, running one after-template
 * pass synchronously with a progress dialog.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Dlg1;
import com.prinodex.h4j.ECmd;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.HolterToolbar;
import com.prinodex.h4j.Ini;
import com.prinodex.h4j.Menu;
import com.prinodex.h4j.NP;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.PatientDialog;
import com.prinodex.h4j.PreferencesDialog;
import com.prinodex.h4j.Rel;
import com.prinodex.h4j.ReportsDialog;
import com.prinodex.h4j.SavedStripsView;
import com.prinodex.h4j.StatusBar;
import com.prinodex.h4j.Tick;
import com.prinodex.share.AnalysisType;
import com.prinodex.share.Feature;
import com.prinodex.share.Key;
import com.prinodex.share.LEio;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Class to perform ECG Analysis
 */
public class Anal implements Runnable {

    static NMLogger logger = new NMLogger(Anal.class);

    /**
     * _state starts at StateBeg, becomes StateAnal for the two native passes and StateAfter once
     * both finish; getStatus does nothing outside StateAnal.
     */
    static final int StateBeg = 3;
    static final int StateAnal = 2;
    static final int StateAfter = 1;

    /**
     * Static and shared by every instance; it is read by ignoreFlash and runAfter, and is cleared
     * when valid() fails, when a flash file belongs to a new, reanalyzed or demo subject, and at
     * the end of run.
     */
    public static boolean _isCalibration;

    /**
     * No-op that preRun is switched to once the run dialog has been shown, so any later call of
     * preRun does nothing.
     */
    private static final Runnable EmptyRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * Hook called by the analysis thread as the work begins; go replaces it before starting the
     * thread, so the dialog appears only once the work is under way.
     */
    private static Runnable preRun = new Runnable() {
        public void run() {
        }
    };

    /**
     * Set by the run dialog's cancel action; anal polls it to cancel the native pass, and
     * getStatus stops offering cancellation once it is set.
     */
    boolean quit = false;

    EventListenerList listeners = new EventListenerList();

    /**
     * Starts a fresh analysis, not a reanalysis.
     */
    public static void go(Patient patient) {
        logger.trace("Entering go()");

        go(false, patient);
    }

    public void addAnalysisListener(AnalysisListener l) {
        logger.trace("Entering addAnalysisListener()");

        listeners.add(AnalysisListener.class, l);
    }

    public void removeAnalysisListener(AnalysisListener l) {
        logger.trace("Entering removeAnalysisListener()");

        listeners.remove(AnalysisListener.class, l);
    }
    /**
     * Source chosen by valid(); while it stays null, getFromFile falls back to the patient's
     * datacard file.
     */
    private File _flashFn;

    /**
     * Instances are only built by go and reprocess, so every Anal belongs to exactly one patient
     * run.
     */
    private Anal(Patient patient, boolean reAnalyze) {
        logger.trace("Entering Anal()");

        _reAnalyze = reAnalyze;
        this.patient = patient;
    }

    /**
     * Order matters: valid() runs before prepare() because prepare closes and resets the patient,
     * and may ask the user questions or abort.
     */
    public static void go(boolean reAnalyze, Patient patient) {
        logger.trace("Entering go()");

        if (Bar.rel() != null) {
            Rel.clrDirty();
        }
        ApplicationView.getRoot().removeCurrentWindows();

        final Anal anal = new Anal(patient, reAnalyze);
        // When valid() fails, calibration mode is cleared and neither preparation nor the run
        // takes place.
        if (!anal.valid()) {
            _isCalibration = false;
            return;
        }
        anal.prepare();
        ApplicationView.getInstance().getStatusBar().text(Symbol.Title_Anal.getText());
        File from = anal.getFromFile();

        // The cancel action only sets quit; the native pass itself is stopped inside anal's
        // polling loop.
        final AnalysisRunDialog arun = new AnalysisRunDialog(from, anal, new Runnable() {
            public void run() {
                anal.quit = true;
            }
        });

        anal._thread = new Thread(anal, "Analysis-thread");
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the event thread stays responsive
        // during analysis.
        anal._thread.setPriority(3);


        // Installed before the thread starts, so the thread sees this hook; it shows the dialog on
        // the event thread and then resets itself to EmptyRunnable.
        preRun = new Runnable() {

            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        arun.setVisible(true);
                        preRun = EmptyRunnable;
                    }
                });
            }
        };
        anal._thread.start();
    }

    String _recNo = null;
    int _state = StateBeg;
    int _time;
    Thread _thread;
    boolean _templateOverflow;
    final boolean _reAnalyze;

    private File sourceDir = null;
    private Patient patient;
    private File localAnalysisDir;

    /**
     * Daemon timer that starts after one second and then fires every second, copying the native
     * analysis status into a 1024-byte buffer and showing it after the analysis title; run cancels
     * it when the work ends.
     */
    private static Timer createStatusTimer() {
        final StatusBar statusbar = ApplicationView.getInstance().getStatusBar();
        final String prefix = Symbol.Title_Anal.getText();
        final byte[] buf = new byte[1024];
        Timer statusBarUpdate = new Timer("Status Update", true);
        statusBarUpdate.schedule(new TimerTask() {

            @Override
            public void run() {
                logger.trace("Updating Status");

                NmsProxy.analStatus(buf);
                String s = new String(buf);
                statusbar.text(prefix + ": " + s);
            }
        }, 1000, 1000);
        return statusBarUpdate;
    }

    private File getFromFile() {
        logger.trace("Entering getFromFile()");

        if (_flashFn == null) {
            return patient.getDatacardFile();
        }
        return _flashFn;
    }

    private void prepare() {
        logger.trace("Entering prepare()");

        close();
    }

    /**
     * True only when the datacard file is a regular file and either the patient's ignore flag
     * survives the dongle check or calibration is on. For example, with the basic option the flag
     * is forced false, yet a calibration run with an existing datacard still returns true.
     */
    public static boolean ignoreFlash() {
        logger.trace("Entering ignoreFlash()");

        final Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
        boolean ignore = currentPatient.ignoreFlash();
        logger.debug("Ignore flash flag: " + ignore);

        if (Opt.optInstance.isBasic() || !isResearchDongle()) {
            logger.debug("Basic or wrong dongle S/N.  do not ignore flash");
            logger.debug("Dongle S/N is " + Opt.optInstance.getDongleSerialNumber() + ", looking for 39800 <= SN <= 40000");
            ignore = false;
        }

        File fname = currentPatient.getDatacardFile();

        //for calibration we still need to know that this is simulation
        final boolean Result = (ignore || _isCalibration) && fname.isFile();
        logger.debug("should ignore flash:  " + Result + " calibration=" + _isCalibration);
        return Result;
    }

    /**
     * True for serial 12108, whenever the USE_DATACARD feature is active, or for a serial from
     * 39800 to 40000 inclusive; 39800 and 40000 pass, 40001 does not.
     */
    private static boolean isResearchDongle() {
        logger.trace("Entering isResearchDongle()");

        int dongleSn = Opt.optInstance.getDongleSerialNumber();
        if (dongleSn == 12108) {
            return true;
        }
        if (Feature.USE_DATACARD.isActive()) {
            return true;
        }
        return dongleSn >= 39800 && dongleSn <= 40000;
    }

    /**
     * Returns false when the user declines a prompt, when reanalysis is refused, or when no flash
     * file can be found. On success it has chosen _flashFn, which getFromFile and the run dialog
     * use.
     */
    private boolean valid() {
        logger.trace("Entering valid()");

        File flashFile = patient.getFlashFile();
        File dcFile = patient.getDatacardFile();
        boolean isDemo = patient.isDemo();
        boolean isDC = dcFile.exists();
        boolean isFlash = flashFile.isFile();
        boolean isNew = patient.isPatientNew();

        if (isDemo) {
            // to never increase the req off for a demo subject
            Off off = new Off(patient.sectionZero().fieldValue("TapeTimeReq"));
            // A demo request of 30 hours is rewritten as 24 hours and saved; requests of 24 hours
            // or less are left as they are.
            if (off._v > Off.hours(24)) {
                patient.sectionZero().setField("TapeTimeReq", Off.toStr(Off.hours(24)));
                patient.write();
            }
        }

        // Datacard path: outside calibration the user must confirm, with the prompt depending on
        // whether a flash file exists; afterwards Research=1 is recorded in the h2.Settings
        // section, which is created if missing.
        if (ignoreFlash()) {
            if (!_isCalibration) {
                if (isFlash) {
                    if (!YesOrNoUtil.ask(Symbol.YN_FlashFileIgnored.getText() + flashFile + "?")) {
                        return (false);
                    }
                } else if (!YesOrNoUtil.ask(Symbol.YN_UseDatacard.getText() + dcFile + "?")) {
                    return (false);
                }
            }
            patient.key().getSection("h2.Settings", Key.SST.AddIfMissing).setField("Research", 1L);
            patient.write();
        } else {
            if (isFlash) {
                _flashFn = flashFile;
                // With a datacard, the anno option and an existing annmk file, reanalysis is
                // refused; otherwise _flashFn is cleared so the datacard is used.
                if (isDC && Opt.optInstance.isAnno() && S.fileExists(patient.getAnnmkInstance().fname())) {
                    // patient has a flash file, a datacard and an .annmk file
                    if (_reAnalyze) {
                        return (false);
                    }
                    _flashFn = null;
                } else if (isNew || _reAnalyze || isDemo) {
                    // flash file found for a new, reanalyzed or demo subject: it is analysed, not
                    // calibrated
                    _isCalibration = false;
                }
            } else if ((_flashFn = NP.autoFind()) == null) {
                return (false);
            }
        }
        return true;
    }

    /**
     * close the current patient and clean-up
     */
    private void close() {
        logger.trace("Entering close()");

        HolterToolbar.instance.enabled(false);
        HolterToolbar.instance.setVisible(false);
        patient.closeAll();
        patient.setStatus(0);
        patient.write();
        ApplicationView.getInstance().getStatusBar().dirEnable(false);
    }

    /**
     * Reopens the patient after analysis; if the patient does not report as analyzed, the status
     * goes back to 0 and its files are removed. The result decides whether runAfter runs.
     */
    private boolean open() {
        logger.trace("Entering open()");

        if (HolterApplicationModel.model().ini().reviewBar()) {
            HolterToolbar.instance.setVisible(true);
        }
        patient.open();
        patient.setStatus(StateAfter);
        patient.openTest(true);
        final boolean Result = patient.isAnalyzed();
        ApplicationView.getInstance().getStatusBar().dirEnable(true);
        if (!Result) {
            logger.debug("Patient apparantly not analyzed.  Setting status and removing files");
            patient.setStatus(0);
            patient.removeAll(false);
        }
        return Result;
    }

    /**
     * Enable or disable some menu items.
     *
     * @param enable if true, we enable
     */
    private void menuEnable(boolean enable) {
        logger.trace("Entering menuEnable()");

        String[] menus = {ECmd.CmdNew.getName(), ECmd.CmdOpen.getName(), ECmd.CmdSetHow.getName()};

        // disable specific menu items
        JMenu menu;
        for (int i = 0; i < menus.length; i++) {
            if ((menu = S.menuGetMenu(Menu.menuInstance, menus[i])) != null) {
                menu.setEnabled(enable);
            }
        }
    }

    /**
     * Runs on the analysis thread. Status polling and the menu lock come first, the native passes
     * run inside the patient's local cache via execute, and only after execute returns is the
     * patient reopened and post-processed.
     */
    public void run() {
        logger.trace("Entering run()");

        //update the status bar every second with the analysis status

        final Timer statusBarUpdate = createStatusTimer();

        menuEnable(false);

        patient.firePatientAnalysisStarting();

        patient.resetPatientForReanalysis();

        WithLocalCache local = new WithLocalCachePatient(patient) {

            @Override
            protected void run(final Patient patient) {
                logger.debug("Performaing analysis work");

                // Shows the run dialog on the event thread the first time it is called after go.
                preRun.run();

                patient.setPatientIsNew(false);
                patient.close();

                _state = StateAnal;
                // This instance stays registered with Tick.t only while the native passes run, and
                // is cleared once they finish.
                Tick.t.setAnal(Anal.this);
                Ini ini = ApplicationModelWithPatient.model().ini();
                // The ini monitor is held across both passes, so other code synchronizing on it
                // waits until both finish. Cancellation is withdrawn between the full pass and the
                // after-template pass.
                synchronized (ini) {
                    logger.debug("Have lock on " + ini);
                    anal(patient, 0);
                    fireCancelable(false);
                    anal(patient, 1);
                    _state = StateAfter;
                }
                fireAnalysisComplete();

                Tick.t.setAnal(null);
                menuEnable(true);

                logger.debug("Analysis work complete");
            }
        };

        local.execute();

        // Post-processing runs only when reopening shows the patient as analyzed.
        final boolean open = open();
        if (open) {
            // Apnea analysis also needs the sleep-apnea feature, oximetry data and a Sleep
            // analysis type.
            if (Feature.LX_SLEEP_APNEA.isActive() &&
                    patient.getOxiFile().hasData() && patient.getPatientAnalysisType() == AnalysisType.Sleep) {
                TrendWindow.runApneaAnalysis(null);
            }
            runAfter();
        }
        // These steps run whether or not the analysis succeeded: calibration ends, the status
        // timer stops and completion is announced.
        _isCalibration = false;
        statusBarUpdate.cancel();
        patient.postAnalyze();
        patient.firePatientAnalysisCompleted();
    }

    /**
     * Fire the "analysis finished" event
     */
    private void fireAnalysisComplete() {
        logger.trace("Entering fireAnalysisComplete()");

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                logger.trace("Entering run()");

                for (AnalysisListener l : listeners.getListeners(AnalysisListener.class)) {
                    l.complete();
                }
            }
        });
    }

    private void fireCancelable(final boolean b) {
        logger.trace("Entering fireCancelable()");

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                logger.trace("Entering run()");

                for (AnalysisListener l : listeners.getListeners(AnalysisListener.class)) {
                    l.setCancelable(b);
                }
            }
        });
    }

    private void fireUpdateTime(final String time, final String elapsed) {
        logger.trace("Entering fireUpdateTime()");

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                logger.trace("Entering run()");

                for (AnalysisListener l : listeners.getListeners(AnalysisListener.class)) {
                    l.updateTime(time, elapsed);
                }
            }
        });
    }

    private void fireStatus(final String status) {
        logger.trace("Entering fireStatus()");

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                logger.trace("Entering run()");

                for (AnalysisListener l : listeners.getListeners(AnalysisListener.class)) {
                    l.status(status);
                }
            }
        });
    }

    /**
     * In TF mode a blank patient name is replaced by the recorder number and notes, trimmed;
     * recorder "123" with empty notes gives "123". The results are then saved. If the patient is
     * analyzed, a template overflow is reported, the calibration start is saved outside
     * calibration runs, and the review command for the configured after-analysis choice is
     * dispatched.
     */
    private void runAfter() {
        logger.trace("Entering runAfter()");

        ApplicationModelWithPatient model = HolterApplicationModel.model();

        if (model.ini().isTF()) {
            // relabel patient name by recorder number
            if (S.isBlank(patient.patName())) {
                Sect sectionZero = patient.sectionZero();
                String buf = sectionZero.fieldValue("RecorderNo") + " " + sectionZero.fieldValue("Notes");
                sectionZero.setField("PatientNameLast", buf.trim());
            }
        }

        new AnalSave(patient, true).run();
        if (patient.isAnalyzed()) {
            // analysis ok so continue
            if (_templateOverflow) {
                String buf = Format.sprintf(Symbol.Err_Analysis_TemplateMax.getText(), new Parameters().add(patient.tot().str(6)));
                S.err(buf);
            }
            if (!_isCalibration) {
                saveCalSt();
            }
            String after = model.ini().f("Settings.AfterAnalysis", '.').toLowerCase();
            // An unknown AfterAnalysis setting falls back to the first PreferencesDialog.After
            // entry, so the command name is always built from a known choice.
            if (S.inStr(after, PreferencesDialog.After, true) < 0) {
                after = PreferencesDialog.After[0];
            }
            if (after.equalsIgnoreCase("report")) {
                ReportsDialog._printCount = (model.ini().printCount() > 0);
            }

            if (!checkForCorruptedFirstBlock()) {
                H4JFrame.instance.getUICommandDispatcher().cmd("menu.review." + after + ".check", false);
            }
        }
    }

    /**
     * When _recNo is "000000", the patient dialog is shown and a corrupted-first-block error
     * reported; a true result stops the after-analysis command.
     */
    private boolean checkForCorruptedFirstBlock() {
        logger.trace("Entering corruptedFirstBlock()");

        final boolean Result = !S.isBlank(_recNo) && _recNo.equals("000000");
        if (Result) {
            PatientDialogAnal.run();
            S.err("$Err.Flash.Corrupted.FirstBlock");
        }
        return Result;
    }

    /**
     * Save patient's calibration record with start offset.
     */
    private void saveCalSt() {
        logger.trace("Entering saveCalSt()");

        Patient patient = ApplicationModelWithPatient.model().getCurrentPatient();
        Patient.Calib calib = patient.getCalibration();
        int off = patient.getBeatFile().beatLe(calib._stOff);
        calib._stOff = patient.getBeatFile().r()._off;
        for (int rec = patient.getBeatFile().recNo();
                ((off - calib._stOff) < (Off.M1._v * 5))
                && (patient.getBeatFile().get(rec) == 0); rec++) {
            if (patient.getTemplFile().getMorph(patient.getBeatFile().r()) == Morph.Norm) {
                calib._stOff = patient.getBeatFile().r()._off;
                break;
            }
        }
        patient.sectionZero().setField("Calibration", calib.toString());
        patient.write();
    }

    /**
     * Get analysis status.
     */
    public void getStatus() {
        logger.trace("Entering getStatus()");

        byte[] buf;
        int prev;

        if (_state != StateAnal) {
            return;
        }
        buf = LEio.newbuf();
        prev = _time;
        _time = NmsProxy.analStatus(buf);
        if (prev != _time) {
            fireUpdateTime(Off.toStrRel(_time, 15), Off.toStr(_time, 7));
        }
        if (_time > Off.mins(15) && !quit) {
            fireCancelable(true);
        }
        if (buf[0] != 0) {
            fireStatus(S.c2str(buf));
        }
    }

    /**
     * Full or after-template analysis.
     *
     * @param repr either 0 or 1
     */
    private void anal(Patient patient, int repr) {
        logger.trace("Entering anal()");

        NmsProxy.analInit(patient.fname(),
                repr == 1 ? "" : patient.getFlashFile().getAbsolutePath(), repr);
        while (NmsProxy.analRun() < 0) {
            if (quit) {
                NmsProxy.analCancel();
                fireStatus("cancel");
                fireCancelable(false);
            } else if (_time == 0 && repr == 0) {
                S.sleep(250);
                _time = 1;
            }
        }
        if (repr == 0) {
            // Template overflow is recorded only after the full pass; runAfter reports it.
            _templateOverflow = NmsProxy.templateOverflow() != 0;
        }
    }

    /**
     * Requires an analyzed, unlocked patient and a cursor at least 15 minutes in; a cursor at 10
     * minutes is rejected. The cursor offset, set to a minute boundary, is confirmed by the user,
     * saved as TapeTimeReq, and a reanalysis is started through go.
     */
    public static void reanalyze(Patient patient) {
        logger.trace("Entering reanalyze()");

        if (!patient.isAnalyzed()) {
            return;
        }
        if (patient.isAdminOrLocked()) {
            patient.showLockMessage();
            return;
        }
        if (Off._cur._v < Off.mins(15)) {
            S.err("$Err.Reanalyze.TooSmall");
            return;
        }
        Off off = new Off(Off._cur);
        off.setMinBoundary();
        String buf = Format.sprintf(Symbol.YN_Reanalyze_Stop.getText(), new Parameters().add(off.strRel()));
        if (!YesOrNoUtil.ask(buf)) {
            return;
        }
        patient.sectionZero().setField("TapeTimeReq", off.toString());
        patient.write();
        go(true, patient);
    }

    /**
     * Re-process patient.
     *
     */
    public static void reprocessPat(Patient patient) {
        logger.trace("Entering reprocessPat()");

        if (!patient.isAnalyzed()) {
            return;
        }
        if (PatientDialog.patDlgSingleton == null) {
            reprocess(patient);
        } else {
            PatientDialog.patDlgSingleton._reprocess = true;
        }
    }

    public static void reprocess(Patient patient) {
        Anal anal = new Anal(patient, false);
        anal.reprocessInternal();
    }

    /**
     * Re-process all patient's data.
     */
    private void reprocessInternal() {
        logger.trace("Entering reprocess()");

        Frame frame = ApplicationView.getInstance().getTopFrame();
        Cursor currentCursor = frame.getCursor();
        frame.setCursor(Cursor.WAIT_CURSOR);
        try {
            if (!patient.isAnalyzed()) {
                ///TODO: warn the user we can't do this
                return;
            }

            if (patient.isAdminOrLocked()) {
                patient.showLockMessage();
                return;
            }

            int status = patient.getStatus();
            int cur = Off._cur._v; // save/restore keeps cursor
            if (Bar.rel() != null) {
                Rel.clrDirty();
            }
            if (PatientDialog.patDlgSingleton != null) {
                PatientDialog.patDlgSingleton.close();
            }
            ApplicationView.getRoot().removeCurrentWindows();
            patient.setStatus(0);
            patient.getBeatFile().twaveRemove();
            patient.resetCommentAndReportFiles();
            patient.close();

            WithLocalCache local = new WithLocalCachePatient(patient) {

                @Override
                protected void run(Patient patient) {
                    Dlg1 dlg = new Dlg1(40, null);
                    SavedStripsView.setAltern(false);
                    String patFname = patient.getPatientFile().getPath();
                    Ini ini = ApplicationModelWithPatient.model().ini();
                    synchronized (ini) {
                        logger.debug("Have lock on " + ini);
                        NmsProxy.analInit(patFname, "", 1);
                        AnalRunThread repr = new AnalRunThread();
                        repr.start();
                        while (repr._run) {
                            byte[] buf = LEio.newbuf();
                            // The first byte is cleared so an empty native status can be told
                            // apart from new text.
                            buf[0] = 0;
                            String msg = Off.toStr(NmsProxy.analStatus(buf));
                            if (buf[0] != 0) {
                                msg += S.c2str(buf);
                            } else if (S.isBlank(msg)) {
                                // A blank message becomes a single space before being shown.
                                msg = " ";
                            }
                            dlg.status(msg);
                            S.sleep(500);
                        }
                    }
                    dlg.shutdown();
                }
            };
            local.execute();

            patient.open();
            // The saved status goes up by one after reprocessing; for example, status 2 becomes 3.
            patient.setStatus(++status);
            patient.openTest(false);
            new AnalSave(patient, false).run();
            Off._cur.set(cur);

            HolterToolbar.instance.press(null, false);
            ApplicationModelWithPatient.model().reinitPatient(patient);
        } finally {
            frame.setCursor(currentCursor);
        }
    }

    /**
     * Makes one blocking analRun call, then clears _run, which ends reprocessInternal's polling
     * loop.
     */
    static class AnalRunThread extends Thread {

        boolean _run = true;

        public void run() {
            logger.trace("Entering run()");

            NmsProxy.analRun();
            _run = false;
        }
    }
}
