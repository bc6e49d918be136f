/*
 * Swing panel that edits a list of strings, held in a ListEditorModel and shown in a
 * single-selection JList, with Add, Delete, Replace and Clear buttons built from the symbols in
 * buttons. setVariable names the backing variable and seeds the list from the text list of the
 * symbol "<variable>.default". readFrom and saveTo then move the entries from and to the section
 * of a Key named after that variable. The selection listener calls configureButtons on every
 * change, so the Delete button follows the selection.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.UnknownSymbolException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListEditor extends JPanel implements ActionListener, NMDataControl{
	/**
	 * Each symbol becomes one NMButton, added in this order; actionPerformed compares a button's
	 * action command with each symbol's name to choose the action.
	 */
	ISymbol[] buttons = {Symbol.Set_List_Add,Symbol.Set_List_Del,Symbol.Set_List_Rep,Symbol.Set_List_Clr};
	private JList list;
	private JLabel title;
	private String variable;
	private JButton bDelete;
	
	public ListEditor(){ 
		ListEditorModel dataModel = new ListEditorModel();
		list = new JList(dataModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setLayout(new BorderLayout());
		title = new JLabel("");
		add(title,BorderLayout.NORTH);
		JScrollPane pane= new JScrollPane(list);
		add(pane, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		add(buttonPanel,BorderLayout.SOUTH);
		for (ISymbol s: buttons){
			NMButton button = new NMButton(s);
			buttonPanel.add(button);
			button.addActionListener(this);
			// The Delete button is kept so configureButtons can enable it only while a row is
			// selected, since doDelete removes the selected index without checking it.
			if (s==Symbol.Set_List_Del)
				bDelete = button;
		}
		if (variable!=null){
			fillList(list,variable);
		}
		list.getSelectionModel().addListSelectionListener(
                new ListSelectionListener(){
                	public void valueChanged(ListSelectionEvent e) {
                		configureButtons();
                	}
                }
            );
		// Nothing is selected yet, so Delete starts disabled.
		configureButtons();
	}
	void configureButtons() {
		if (list.getSelectedIndex()>=0){
			bDelete.setEnabled(true);
		}else{
			bDelete.setEnabled(false);
		}
	}
	private void fillList(JList list, String varName) {
		// Defaults come from a symbol named after the variable plus ".default", with a leading
		// "$h." dropped: "$h.colors" gives "colors.default". Entries are appended to whatever the
		// model already holds, and a missing symbol is only logged.
		String defaultValuesSymbol = varName+".default";  
		ListEditorModel model = (ListEditorModel) list.getModel();
		if (defaultValuesSymbol.startsWith("$h.")){
			defaultValuesSymbol = defaultValuesSymbol.substring(3);
		}
		try {
			Symbol defaults = Symbol.ensureSymbol(defaultValuesSymbol);
			for (String s: defaults.getTextList()){
				model.addElement(s);
			}
		} catch (UnknownSymbolException e) {
			S.debug("Missing symbol");
			e.printStackTrace();
		}
	}
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand()==Symbol.Set_List_Add.name()){
			doAdd();
			return;
		}
		if (e.getActionCommand()==Symbol.Set_List_Del.name()){
			doDelete();
			return;
		}
		if (e.getActionCommand()==Symbol.Set_List_Rep.name()){
			doReplace();
			return;
		}
		if (e.getActionCommand()==Symbol.Set_List_Clr.name()){
			doClear();
			return;
		}
	}
	private void doReplace() {
		// Cancelling the dialog returns null and leaves the list unchanged; an empty entry is
		// still stored.
		String result = JOptionPane.showInputDialog("New Value");
		if (null==result)
			return;
		ListEditorModel model = (ListEditorModel) list.getModel();
		int selectedIndex = list.getSelectedIndex();
		if (selectedIndex<0)
			return;
		model.set(selectedIndex, result);
		
	}
	private void doAdd() {
		String result = JOptionPane.showInputDialog("New Value");
		if (null==result)
			return;
		ListEditorModel model = (ListEditorModel) list.getModel();
		model.addElement(result);
	}
	private void doDelete() {
		ListEditorModel model = (ListEditorModel) list.getModel();
		model.remove(list.getSelectedIndex());
	}
	private void doClear() {
		ListEditorModel model = (ListEditorModel) list.getModel();
		model.removeAllElements();
	}
	public void setTitle(ISymbol s){
		title.setText(s.getText());
	}
	public void setVariable(String string) {
		variable = string;
		if (variable!=null){
			fillList(list,variable);
		}
	}
	public void saveTo(Key key) {
		// The section name is the variable without a leading "$". The section is created if
		// absent, and its content is replaced by the entries in display order.
		Sect s = key.getSection(getVariableName(), Key.SST.AddIfMissing);
		ListEditorModel model = (ListEditorModel) list.getModel();
		StrList list2 = new StrList();
		for (Object o: model.toArray()){
			list2.add((String) o);
		}
		s.rep(list2);
	}
	private String getVariableName() {
		// setVariable must have been given a non-null name before saveTo or readFrom, because a
		// null variable fails on this call.
		if (variable.startsWith("$"))
			return variable.substring(1);
		return variable;
	}
	public void readFrom(Key key) {
		// A missing section leaves the current entries untouched; otherwise the list is cleared
		// and refilled from the section's lines.
		Sect s = key.getSection(getVariableName(),Key.SST.AllowNullResult);
		if (null==s){
			return ;
		}
		String[] elements = s.getLines();
		ListEditorModel model = (ListEditorModel) list.getModel();
		model.clear();
		for (String el: elements){
			model.addElement(el);
		}
		
	}

}
