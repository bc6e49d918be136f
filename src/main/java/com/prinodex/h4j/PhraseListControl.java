/*
 * Shows summary phrases in a titled, scrollable list with an add button below it. A double-click
 * on the list or a click on the button passes the selected phrase to each registered
 * PhraseAdditionListener. The button is enabled only while a phrase is selected, and selection
 * changes re-check this.
 */
package com.prinodex.h4j;

import com.prinodex.share.NMButton;
import com.prinodex.share.NMLabel;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PhraseListControl extends JPanel {
	JList phraseList;
	JButton addButton;
	List<PhraseAdditionListener> listeners = new ArrayList<PhraseAdditionListener>();
	
	public PhraseListControl() {
		setLayout(new BorderLayout());
		//Get initial set of phrases
		final String[] initialPhrases = H4JFrame.instance.getInfo().getSummaryPhrases();
		JLabel title = new NMLabel(Symbol.Phrase_Title);
		title.setAlignmentX(0.5f); // Center the title
		phraseList = new JList(initialPhrases);
		JScrollPane scrollPane = new JScrollPane();
		setBorder(new EmptyBorder(5, 5, 5, 5));
		addButton = new NMButton(Symbol.Phrase_Add);
		//Put the list in the scroll area
		scrollPane.setViewportView(phraseList);
		//Put it all together
		add(title, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(addButton, BorderLayout.SOUTH);
		// Hook up double-click and button click to the fireActionListeners()
		phraseList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					fireActionListeners();
				}
			}
		});
		phraseList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				configureButton();			
			}});
		addButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				fireActionListeners();
			}
		});
		// Runs once at startup so the button starts disabled until a phrase is selected.
		configureButton();

	}

	/**
	 * An exception from one listener is reported through S.nonfatalError, and the remaining
	 * listeners are still called.
	 */
	private void fireActionListeners() {
		String s = (String) phraseList.getSelectedValue();
		for (PhraseAdditionListener l : listeners) {
			try {
				l.phraseAdded(s);
			} catch (Exception ex) {
				S.nonfatalError(ex.getMessage());
			}
		}
	}

	private void configureButton() {
		if (phraseList.getSelectedValue() != null) {
			addButton.setEnabled(true);
		} else {
			addButton.setEnabled(false);
		}
	}
	
	/**
	 * Listeners are kept in an ArrayList, so adding the same one twice makes it receive each
	 * phrase twice.
	 */
	public boolean add(PhraseAdditionListener e) {
		return listeners.add(e);
	}
	
	public boolean remove(PhraseAdditionListener o) {
		return listeners.remove(o);
	}

}
