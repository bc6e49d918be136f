/*
 * Declares what a dialog's control container must offer: iteration over its JComponents, creating
 * or finding controls of each Swing type by name, and moving values between the controls and a Key
 * with keyRead and keyWrite. Many lookups come in pairs, one taking only a name and one adding a
 * boolean required or throwNot flag; the flag's effect is left to implementations. It also exposes
 * the OK and Cancel buttons, layout and focus setup, window size, and the ResData entries behind
 * the controls.
 */
package com.prinodex.share;

import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public interface ControlManager extends Iterable<JComponent> {
    boolean valid();
    /**
     * keyWrite and keyRead are the two directions of transfer between the controls and a Key.
     */
    void keyWrite(Key key);
    void layoutAndFocus(JPanel panel);

    void center();


    void keyRead(Key p);

    JButton getCancelButton();

    JButton getOKButton();

    JButton button(String name, String text, boolean required);

    JButton findButtonControl(String name,boolean throwNot);
    JButton findButtonControl(String name);

    JCheckBox findCheckBoxControl(String name);

    JScrollPane findScrollPaneControl(String name);

    JScrollPane scroll(String name,boolean required);

    JCheckBox findCheckBoxControl(String name,boolean required);

    JComboBox combo(String name,Object selected,String label,boolean required);

    JComboBox findComboBoxControl(String name);

    JComboBox findComboBoxControl(String name, boolean required);

    JComponent findControl(String name,FieldInfo.FieldType ft,boolean required);

    JLabel label(String name, JComponent jc,boolean required);

    JTextField text(String name, String valStr,boolean required);

    JLabel findLabelControl(String name);

    JLabel labelO(String name,boolean required);

    JLabel labelO(String name);

    /**
     * The listV overloads differ in how lines are given (List, Vector, List of any type) and
     * whether the selection is an index or a string.
     */
    JList listV(String name, List<String> lines,int selected,boolean required);

    JList list(String name, Object[] objects,String selected,boolean required);

    JList listV(String name,Vector<String> lines,String selected,boolean required);

    JList listV(String name, List<?> lines,String selected,boolean required);

    JTextField findTextControl(String name);

    JTextArea findTextAreaControl(String name);

    JComboBox combo(String name, Object[] sampleChoiceto,int selected,boolean required);

    JProgressBar prog(String name);

    JRadioButton radio(String name, boolean selected,boolean required);

    JRadioButton radio(String name);

    void groupSet(String name,int inGroup);

    /**
     * One o overload picks a control by position, the other by name.
     */
    JComponent o(int i);

    JComponent o(String name,boolean throwNot);

    ResData getO(String name,boolean required);

    void setFocusComponent(JPanel panel);

    int winH();

    int winW();

    /**
     * The whole ResData list; getO returns a single entry by name.
     */
    ResData[] getResDataList();

    NMList newlist(String name,boolean required);

    /**
     * Returns every control of a FieldType, unlike findControl, which returns one by name.
     */
    public List<JComponent> findControls(FieldInfo.FieldType ft);
}
