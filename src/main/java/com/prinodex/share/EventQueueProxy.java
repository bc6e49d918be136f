/*
 * Replaces the AWT event queue so that each dispatched event is wrapped: after a normal dispatch
 * the idle listener is told, and failures are turned into user reports. A lost patient lock is
 * fatal and shows who holds it. Other exceptions are reported with the current patient directory,
 * and that patient is closed and reopened. If that handling itself throws, the error becomes
 * fatal.
 */
package com.prinodex.share;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Patient;
import com.prinodex.share.symbol.Symbol;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

public class EventQueueProxy extends EventQueue {
    /**
     * Does nothing until setIdleListener installs a real listener.
     */
    private static IApplicationIdleListener idleListener = new IApplicationIdleListener() {
        @Override
        public void appIdle() {
        } // ignore
    };
    public static void setIdleListener(IApplicationIdleListener l) {
        idleListener=l;
    }
    @Override
    protected void dispatchEvent(AWTEvent newEvent) {
        try {
            super.dispatchEvent(newEvent);
            idleListener.appIdle();
        } catch (NotOurLockException t) {
            t.printStackTrace();
            S.fatal(Symbol.Patient_Lock_Stolen.getText() + " " + t.getLock().getAttribution(),t);
        } catch (Exception t) {
            try {
                handleException(t);
            } catch (Throwable e) {
                S.fatal("Exception while attempting to handle internal exception", e);
            }
        }
    }

    private void handleException(Exception t) throws IOException {
        // The message from some exceptions may be null, but still needs information
        // for the user, just giving the stackTrace is the best way
        t.printStackTrace();
        String message=t.getMessage();
        // Exceptions with a null or empty message are shown by class name instead.
        if (message==null || message.length()==0) {
            message="Exception: "+t.getClass();
        }
        ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
        Patient p = model.getCurrentPatient();
        File dir=null;
        if (p!=null) {
            dir=p.getPatientDir();
        }
        S.err(Symbol.Err_InternalException.formatText("DIR", dir==null ? Symbol.Err_NoValue.getText() : dir.toString()), t);
        // Closing and reopening reloads the current patient after the failed event.
        if (p!=null) {
            p.close();
            p.open();
        }
    }
}
