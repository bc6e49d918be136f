/*
 * Panel that edits the lines of one Key section as a list. Picking an option in the combo box
 * appends it to the list. Del removes the selected entry and Edit replaces it through an input
 * dialog, and both buttons are enabled only while an entry is selected. readFrom replaces the list
 * with the section's raw lines and saveTo writes every entry back, so the list model is the
 * working copy between the two calls.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NMList extends JPanel implements NMDataControl {

    private JComboBox combo;
    private JList list;
    private String sectionName;
    /**
     * When setupOptions adds the blank first item to an empty box, the model selects it and fires
     * a SELECTED event. This flag makes handleSelection skip that one event, so nothing is
     * appended at setup.
     */
    boolean firstSelection = true;
    boolean editable = true;
    private JButton delButton;
    private JButton editButton;

    public NMList(String section) {
        this.sectionName = section;
        panels();
    }

    public void setEditable(boolean e) {
        // Hiding the combo box removes the way to add entries; disabling the list blocks new
        // selections by mouse.
        combo.setVisible(e);
        list.setEnabled(e);
    }

    private void panels() {
        setLayout(new BorderLayout());
        combo = new JComboBox();
        list = new JList(new DefaultListModel());
        combo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) handleSelection();
            }
        });
        add(combo, BorderLayout.NORTH);
        add(list, BorderLayout.CENTER);
        JPanel pp = new JPanel();

        delButton = new JButton("Del");
        delButton.setMnemonic('d');
        
        editButton = new JButton("Edit");
        editButton.setMnemonic('e');

        delButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editSelected();
            }
        });


        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                handleButtonState();
            }
        });
        pp.add(delButton);
        add(pp, BorderLayout.SOUTH);
        pp.add(delButton);
        pp.add(editButton);
        // Nothing is selected yet, so both buttons start disabled.
        handleButtonState();

    }

    protected void editSelected() {

        // Reached only with a selection, because the button is disabled otherwise. Cancelling the
        // dialog returns null and leaves the entry unchanged.
        String v = (String) list.getSelectedValue();
        String r = JOptionPane.showInputDialog("Edit value", v);
        if(r == null) return;
        DefaultListModel dlm = (DefaultListModel) list.getModel();
        dlm.setElementAt(r, list.getSelectedIndex());
    }

    protected void removeSelected() {
        DefaultListModel dlm = (DefaultListModel) list.getModel();
        // The removal changes the selection, and the selection listener then updates the buttons.
        dlm.remove(list.getSelectedIndex());
    }

    void handleSelection() {
        if(firstSelection) {
            firstSelection = false;
            return;
        }
        DefaultListModel dlm = (DefaultListModel) list.getModel();
        // Picking the blank option appends an empty string. Picking the option that is already
        // selected fires no new SELECTED event, so it is not appended twice in a row.
        dlm.addElement(combo.getSelectedItem());
    }

    public void setupOptions(String[] list) {
        DefaultComboBoxModel dcbm = (DefaultComboBoxModel) combo.getModel();
        dcbm.addElement("");
        for(String s : list) dcbm.addElement(s);
    }

    public void readFrom(Key key) {
        Sect s = key.getSection(getSectionName());
        DefaultListModel dlm = (DefaultListModel) list.getModel();
        // Replaces the current entries, so reading again (keyRead after readFrom) adds nothing.
        dlm.clear();
        // Each raw line becomes one list entry, in section order.
        for(String x : s.getRawLinesCopy()) {
            dlm.addElement(x);
        }
    }

    public void saveTo(Key key) {
        Sect s = key.getSection(getSectionName());
        StrList sl = new StrList();
        DefaultListModel dlm = (DefaultListModel) list.getModel();
        for(int i = 0; i < dlm.getSize(); i++) {
            sl.add((String) dlm.getElementAt(i));
        }
        // The section's raw lines are replaced by the entries in list order; an empty list writes
        // an empty StrList.
        s.setRawLines(sl);
    }

    public String getSectionName() {
        // A leading $ is dropped, so "$Notes" and "Notes" name the same section.
        if(sectionName.startsWith("$")) return sectionName.substring(1);
        return sectionName;
    }

    private void handleButtonState() {
        boolean isSelected = list.getSelectedIndex() != -1;
        editButton.setEnabled(isSelected);
        delButton.setEnabled(isSelected);
    }


}
