package com.prinodex.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * A list of strings shown beside a timeline.
 */
public class StringTimelineControl extends JPanel {

	Timeline timeline;
	JList list;
	DefaultListModel model;
	
	public StringTimelineControl() {
		timeline = new Timeline();
		model = new DefaultListModel();
		list = new JList(model);
		list.setDragEnabled(true);
		timeline.setDragEnabled(true);
		
		buildUI();
	}

	private void buildUI() {
		this.setLayout(new BorderLayout());
		this.add(list, BorderLayout.WEST);
		this.add(timeline, BorderLayout.CENTER);
	}
	
	/**
	 * Add new elements to the string list.
	 * 
	 * @param strings
	 */
	public void add(String ...strings) {
		// This is the same model created in the constructor. The cast holds only while the list
		// keeps that model.
		DefaultListModel lm = (DefaultListModel) list.getModel();
		for (String s : strings) {
			lm.addElement(s);
		}
	}
	
	/**
	 * Add a new event to the timeline 
	 * @param e
	 */
	public void add(TimelineEvent e) {
		timeline.add(e);
	}
	
	/**
	 * Range and start are passed to the timeline unchanged.
	 */
	public void setRange(int range) {
		timeline.setRange(range);
	}

	/**
	 * Set the start of the timeline
	 * @param start
	 */
	public void setStart(int start) {
		timeline.setStart(start);
	}
	
}
