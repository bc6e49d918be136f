/*
 * Ties Swing components to PersistanceCookie storage so their layout carries over between
 * sessions: table column order and widths, combo box selection by text or index, window position
 * and size, and split pane divider location. Each persist method only registers listeners; tables
 * save when removed from their ancestor and restore when added, windows save on closing, closed or
 * hidden and restore on open, and split panes save on removal and reapply the stored location on
 * each resize. The cookie is used as a string-keyed map through put, get, getInt, clear and save.
 */
package com.prinodex.ui;

import com.prinodex.share.PersistanceCookie;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class UIPersister {

	/**
	 * A null cookie makes both listeners do nothing.
	 */
	public static void persist(final JTable table, final PersistanceCookie cookie) {
		table.addAncestorListener(new AncestorListener() {
			
			public void ancestorRemoved(AncestorEvent event) {
				if(cookie != null) persistTableState(table, cookie);
			}
			
			public void ancestorMoved(AncestorEvent event) {
				
			}
			
			public void ancestorAdded(AncestorEvent event) {
				if(cookie != null) restoreTableState(table, cookie);
			}
		});
		
	}
	/**
	 * The saved text is applied only when nothing is selected yet; afterwards each action event
	 * stores and saves the current selection's text, skipping a null selection.
	 */
	public static void persistItem(final JComboBox box, final PersistanceCookie.Property<String> prop){
				
		final Object currentValue = box.getSelectedItem();
		if(currentValue == null){
			final Object currentDefault = prop.get();
			if(currentDefault != null) box.setSelectedItem(currentDefault);
		}
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(box.getSelectedItem() == null) return;
				prop.put(box.getSelectedItem().toString());
				prop.save();
			}
		});
	}
	public static void persistIndex(final JComboBox box, final PersistanceCookie.Property<Integer> prop){
				
		// The saved index is applied only while the box is at index 0; afterwards each action
		// event stores and saves the current index.
		final Integer currentValue = box.getSelectedIndex();
		if(currentValue!= null && currentValue == 0){
			final Integer currentDefault = prop.get();
			if(currentDefault != null) box.setSelectedIndex(currentDefault);
		}
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				prop.put(box.getSelectedIndex());
				prop.save();
			}
		});
	}

	/**
	 * Closing, closed and hidden each overwrite the cookie with the current bounds, so the last of
	 * them wins.
	 */
	public static void  persist(final Window window, final PersistanceCookie cookie) {
		window.addWindowListener(new WindowAdapter(){

			@Override
			public void windowClosed(WindowEvent e) {
				persistWindowState(window, cookie);
			}

			@Override
			public void windowClosing(WindowEvent e) {
				persistWindowState(window, cookie);
			}
			@Override
			public void windowOpened(WindowEvent e) {
				restoreWindowState(window,cookie);
			}
		});
		window.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentHidden(ComponentEvent e){
				persistWindowState(window, cookie);

			}			
		});
	}

	/**
	 * The first pass moves each saved column to its place in the cookie's iteration, setting its
	 * width and fully collapsing columns saved at width 0; the second sets preferred widths once
	 * all moves are done. Unknown ids, out-of-range moves and non-numeric widths all raise
	 * IllegalArgumentException (NumberFormatException is one) and are skipped, but i still
	 * advances, so with ids a, missing, c, column c is moved to index 2.
	 */
	protected static void restoreTableState(JTable table, PersistanceCookie cookie) {
		if(cookie.isEmpty()) return;
		final TableColumnModel model = table.getColumnModel();
		int i = 0;
		for(String id: cookie){
			String sWidth = cookie.get(id);
			try {
				int iWhere = model.getColumnIndex(id);
				TableColumn col = model.getColumn(iWhere);
				model.moveColumn(iWhere, i);
				int iWidth = Integer.parseInt(sWidth);
				col.setWidth(iWidth);
				if(iWidth == 0){
					col.setMinWidth(0);
					col.setPreferredWidth(0);
					col.setMaxWidth(0);
				}
			} catch (IllegalArgumentException e) {
				// column wasn't present in the table
			}
			i++;
		}
		for(String id: cookie){
			String sWidth = cookie.get(id);
			try {
				int iWhere = model.getColumnIndex(id);
				TableColumn col = model.getColumn(iWhere);
				int iWidth = Integer.parseInt(sWidth);
				col.setPreferredWidth(iWidth);
			} catch (IllegalArgumentException e) {
				// column wasn't present in the table
			}
		}
	}

	/**
	 * Clears first, then stores each column's width under its identifier's text in current view
	 * order; columns with a null identifier are left out.
	 */
	protected static void persistTableState(JTable table, PersistanceCookie cookie) {
		cookie.clear();
		final TableColumnModel model = table.getColumnModel();
		final int cCol = model.getColumnCount();
		for(int i = 0; i < cCol; i++){
			final TableColumn c =  model.getColumn(i);
			final Object identifier = c.getIdentifier();
			String id = identifier == null ? null : identifier.toString();
			if(null != id){
				int width = c.getWidth();
				cookie.put(id, width);
			}
		}
		cookie.save();
	}

	protected static void restoreWindowState(Window window, PersistanceCookie cookie) {
		if(cookie.isEmpty()) return;
		int x = cookie.getInt("x");
		int y = cookie.getInt("y");
		int width = cookie.getInt("width");
		int height = cookie.getInt("height");
		// A location is applied only when both coordinates are positive, so a window saved at x 0
		// keeps its default place; size likewise needs both positive.
		if(x > 0 && y > 0) window.setLocation(x, y);		
		if(width > 0 && height > 0) window .setSize(width, height); 				
	}

	protected static void persistWindowState(Window newDiary, PersistanceCookie cookie) {
		// Clearing first leaves exactly the four bounds keys.
		cookie.clear();
		int width = newDiary.getWidth();
		int height = newDiary.getHeight();
		Point p = newDiary.getLocation();
		cookie.put("width", width);
		cookie.put("height", height);
		cookie.put("x", p.x);
		cookie.put("y", p.y);
		cookie.save();
	}
	public static void persist(final JSplitPane splitPane, final PersistanceCookie subcookie) {
		splitPane.addAncestorListener(new AncestorListener() {
			
			public void ancestorRemoved(AncestorEvent event) {
				persistSplitPane(splitPane, subcookie);
			}
			
			public void ancestorMoved(AncestorEvent event) {
				
			}
			
			public void ancestorAdded(AncestorEvent event) {
			}
		});
		splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// A move the user makes becomes the location that a resize reapplies. Moves by the layout or
				// by the restore come from other events and are not kept.
				if(EventQueue.getCurrentEvent() instanceof InputEvent) subcookie.put("location", splitPane.getDividerLocation());
			}
		});
		splitPane.addComponentListener(new ComponentAdapter() {
						
			@Override
			public void componentResized(ComponentEvent e) {
				// Reapplied on every resize, so the saved divider, or the user's latest move, wins over
				// the layout's own placement.
				restoreSplitPaneState(splitPane, subcookie);
			}
		});		
	}
	private static void restoreSplitPaneState(JSplitPane splitPane, PersistanceCookie subcookie) {
		// No stored location leaves the divider alone; a non-numeric value throws
		// NumberFormatException from parseInt.
		String value = subcookie.get("location");
		if(null != value){
			int iValue = Integer.parseInt(value);
			splitPane.setDividerLocation(iValue);
		}
		
	}
	private static void persistSplitPane(JSplitPane splitPane, PersistanceCookie subcookie) {
		subcookie.put("location", splitPane.getDividerLocation());
		subcookie.save();
		
	}
	
}
