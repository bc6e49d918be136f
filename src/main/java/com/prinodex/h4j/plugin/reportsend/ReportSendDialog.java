/*
 * Modal dialog that lets the user pick one subdirectory of the upload directory and sends the
 * entry's report there. The constructor reads uploaddir from the NARP section of the ini, falling
 * back to c:/nm/reports, lists that directory's subdirectories as targets and preselects the one
 * whose name equals sDefault. OK is enabled only while the combo box holds a selection, and apply
 * then runs NARPDirReportSender synchronously on the calling thread. Cancel shows a message naming
 * the patient before the dialog is cancelled.
 */
package com.prinodex.h4j.plugin.reportsend;

import com.prinodex.h4j.Ini;
import com.prinodex.share.Key;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.NMAction;
import com.prinodex.share.NMButton;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.SymbolImp;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ReportSendDialog extends NEMDialogBase {
    
    private TargetList targetList;
    private SendTarget defaultTarget;
    private JComboBox<SendTarget> box;
    private PatientListEntry entry;
    private SymbolImp cancelSymbol;


    public ReportSendDialog(Ini ini, PatientListEntry entry, String sDefault) {
        this.entry = entry;
        
        String dir = "c:/nm/reports";
        // AllowNullResult and the Null return behavior let a missing section or field come back as
        // null, so either case leaves the default directory in place.
        Sect section = ini.getSection("NARP", Key.SST.AllowNullResult);
        if (section != null) {
            String value = section.fieldValue("uploaddir", Sect.EFieldReturnBehavior.Null);
            if (value != null) {
                dir = value;
            }
        }
        File fDir = new File(dir);
        
        this.targetList = new TargetList(fDir);
        // This is null when no subdirectory carries that name, which leaves the combo box without
        // a selection and OK disabled.
        this.defaultTarget = this.targetList.findTarget(sDefault);
        
        // Looked up once here because showCancelMessage needs it later.
        cancelSymbol = Symbol.getDefaultSymbols().findSymbol("report.send.dialog.sendcanceled");
        
        setWindowTitle();
        buildUI();
        pack();
        this.setModal(true);
        PersistanceCookie cookie = 
                ini.getPersistanceCookie("dialog.plugin.reportsenddialog");        
        UIPersister.persist(this, cookie);
    }
    

    private void setWindowTitle() {
        Symbol titleName = Symbol.getDefaultSymbols().findSymbol("report.send.dialog.title.name");
        Symbol titleScan = Symbol.getDefaultSymbols().findSymbol("report.send.dialog.title.scan");
        Symbol titleDir = Symbol.getDefaultSymbols().findSymbol("report.send.dialog.title.dir");
        
        String name = entry.getPatientName();
        String scan = entry.getScanNumber();
        
        // Uses the first non-empty value of patient name, then scan number, then entry directory,
        // each with its own title symbol; an empty name with scan S1 gives the scan title.
        String title = "";
        if (name != null && !"".equals(name)) {
            title = titleName.formatText(new String[]{"NAME", name});
        } else if (scan != null && !"".equals(scan)) {
            title = titleScan.formatText(new String[]{"SCAN", scan});
        } else {
            title = titleDir.formatText(new String[]{"DIR", entry.getDir().toString()});
        }
        setTitle(title);
    }


    /**
     * Follows the same fallback order as the title (patient name, scan number, entry directory
     * path) and supplies the patient label in the cancel message.
     */
    private String getReportLabel() {
        String label = null;
        label = entry.getPatientName();
        if (label != null && !"".equals(label)) {
            return label;
        }
        
        label = entry.getScanNumber();
        if (label != null && !"".equals(label)) {
            return label;
        }
        
        return entry.getDir().toString();
    }


    private void buildUI() {
        JPanel main = new JPanel(new BorderLayout());
        
        box = new JComboBox<>(targetList.getPresentation());
        box.setEditable(false);
        // A null default leaves nothing selected, so the check below starts OK disabled.
        box.setSelectedItem(defaultTarget);
        
        NMAction okAction = new NMAction(Symbol.Text_Ok) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        };
        
        if (box.getSelectedItem() == null) {
            okAction.setEnabled(false);
        }
        
        // Keeps OK in step with the selection; because the box is not editable, only list items
        // can be picked.
        box.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (box.getSelectedItem() != null) {
                    okAction.setEnabled(true);
                } else {
                    okAction.setEnabled(false);
                }
            }
        });
        
        NMAction cancelAction = new NMAction(Symbol.Text_Cancel) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cancel notice names the patient through getReportLabel and appears before
                // the dialog is cancelled.
                showCancelMessage();
                cancel();
            }
        };
                
        JPanel selectionPanel = new JPanel();
        selectionPanel.add(box);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(new NMButton(cancelAction));
        buttonPanel.add(new NMButton(okAction));
        
        main.add(selectionPanel, "Center");
        main.add(buttonPanel, "South");
        
        this.getContentPane().add(main);
    }


    protected void showCancelMessage() {
        JOptionPane.showMessageDialog(this, cancelSymbol.formatText(new String[]{"PATIENT", getReportLabel()}));        
    }


    @Override
    protected boolean apply() {
        // OK is only enabled while something is selected, so target is expected to be non-null
        // here; a failed send surfaces as the RuntimeException from NARPDirReportSender.
        SendTarget target = (SendTarget) box.getSelectedItem();
        sendReport(target);
        
        return true;
    }


    private void sendReport(SendTarget target) {
        // run is called directly, so the copy happens on the calling thread, not a new one.
        new NARPDirReportSender(entry, target).run();
    }
}
