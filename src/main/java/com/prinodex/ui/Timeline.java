/*
 * Draws an hour scale from start to start + range, with day bands once the span passes hour 24,
 * and places each TimelineEvent as an orange dot with its label at its offset past start. Each
 * paint builds a fresh drawer that maps hours on x and 0..1 on y onto the panel, and drawEvents
 * stores each event's hit box in those units; findEvent and the transfer handler later read them
 * back to map pointer points to events and times. A press on an event takes it out of the set and
 * sets dragPoint, and while dragPoint is set each repaint picks the hour and minute under the
 * pointer and shows the time in a popup. On release, a drag goes through handleDrop, which re-adds
 * the event at the picked time if that time lies strictly inside the span, while a press without
 * movement puts the event back unchanged. Strings dropped through the handler from setDragEnabled
 * become new events by the same handleDrop path, and a popup trigger on an event offers a delete
 * item.
 */
package com.prinodex.ui;

import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.DrawingQueue;
import com.prinodex.share.NMMenuItem;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
public class Timeline extends JPanel implements Iterable<TimelineEvent> {
	/**
	 * start is the first hour shown and range the number of hours, so x runs from start to start +
	 * range and an event sits at its offset hours plus start.
	 */
	int start, range;
	int border = 10;
	private boolean dragEnabled;
	/**
	 * The TreeSet orders events by compareTo, which compares offset seconds only, so an event
	 * whose offset equals one already present is not added.
	 */
	Collection<TimelineEvent> events = new TreeSet<TimelineEvent>();
	/**
	 * Replaced on every paint by getDrawer; findEvent and the transfer handler use the one from
	 * the latest paint, so a paint must have happened before they run.
	 */
	private DataDrawer dd;
	/**
	 * Non-null only while a drag or a hovering drop is in progress; holds the pointer position in
	 * panel pixels.
	 */
	protected Point dragPoint;
	/**
	 * The time under the pointer during a drag; handleDrop reads it as highlightHour +
	 * highlightMinute / 60.
	 */
	private int highlightHour = 0, highlightMinute;
	/**
	 * Set by a popup trigger on an event and outlined in red by paint; cleared when the event is
	 * removed or its menu item is hidden.
	 */
	private TimelineEvent selectedEvent = null;
	PopupFactory fact = new PopupFactory();
	private Popup popup;
	/**
	 * Screen position of the current time popup, compared so the popup is rebuilt only when the
	 * position changes; clearPopup resets both to 0.
	 */
	private int lastPopupX;
	private int lastPopupY;
	/**
	 * The event taken out of the set by a press, held until the release decides where it goes.
	 */
	public TimelineEvent draggingEvent;
	
	public Timeline(){
		// One handler instance serves both press/release and motion events so the dragged flag is
		// shared between them.
		mouseHandler l = new mouseHandler();
		addMouseListener(l);
		addMouseMotionListener(l);
		
		popup = null;
	}
	
	/**
	 * Order matters: the frame, labels and events are drawn over the pink highlights, and the
	 * minute strip is drawn again at the end so events drawn in between do not cover it.
	 */
	@Override
	public void paint(Graphics g){
		super.paint(g);
		final FontMetrics fm = g.getFontMetrics();
		final DataDrawer dd = getDrawer(g);
		
		dd.clearRect(start, 0, start + range, 1);
		
		if(selectedEvent != null) highlightEvent(dd, selectedEvent);
		
		if(isDragging()){
			drawDragHighlight(dd);
			drawMinuteTarget(dd);
		}
		dd.drawRect(start, 0, start + range, 1);
		
		drawLabels(dd, fm);
		
		drawEvents(dd);
		
		if(isDragging()){
			drawMinuteTarget(dd);
		}
	}
	
	private void highlightEvent(DataDrawer dd, TimelineEvent e) {
		dd.setColor(Color.red);
		dd.drawRect(e.getX0(), e.getY0(), e.getX1(), e.getY1());
	}

	/**
	 * Fills a 0..60 strip with the minute under the pointer in pink when the pointer's y is inside
	 * the strip, draws a tick per minute and a longer labelled tick every 5, then moves the popup
	 * to the picked time; with highlightHour 13 and highlightMinute 30 the popup shows
	 * formatTime(13.5), "13:30:00".
	 */
	private void drawMinuteTarget(DataDrawer dd) {
		final DataDrawer dd2 = getMinuteDrawer(dd);
		dd2 .clearRect(0, 0, 60, 1);
		double yLoc = dd2.pixelsToY(dragPoint.y);
		if(yLoc >= 0 && yLoc <= 1){
			highlightMinute = (int) dd2.pixelsToX(dragPoint.x);
			dd2.setColor(Color.pink);
			dd2.fillRect(highlightMinute, 0, highlightMinute + 1, 1);
		}
		dd2.setColor(Color.black);
		dd2.drawRect(0, 0, 60, 1);
		final DrawingQueue dq = new DrawingQueue(dd2);
		for(int i = 1; i < 60; i+=1){
			dd2.drawLine(i, 1, i, 0.85);	
		}
		for(int i = 5; i < 60; i+=5){
			dd2.drawLine(i, 1, i, 0.75);
			dq.drawStringCentered(""+i, i, 0.5);
		}
		dd2.setColor(Color.black);
		dq.flush();
		
		popupLocation(formatTime(highlightHour + highlightMinute / 60.0),dragPoint);
		
	}

	/**
	 * Maps minutes 0..60 over the same pixel width as the hours start..start + range and y 0..1
	 * over the pixel rows between main y 1.0 and 0.5; with start 0 and range 24, minute 30 lands
	 * where hour 12 does.
	 */
	private DataDrawer getMinuteDrawer(DataDrawer dd) {
		int x0 = dd.xToPixel(start);
		int y0 = dd.yToPixel(1.0);
		int x1 = dd.xToPixel(start + range);
		int y1 = dd.yToPixel(0.5);
		
		final Graphics2D g2 = dd.getGraphics();
		final DataDrawer dd2 = new DataDrawer(g2, x1-x0, y1-y0);
		dd2.setXRange(0, 60);
		dd2.setYRange(0, 1);
		dd2.setScreenZeroPoint(x0, -y0);
		return dd2;
	}

	private boolean isDragging() {
		return dragPoint != null;
	}

	/**
	 * The hour is the whole part of the pointer's x, and it and the minute are only picked while
	 * the pointer's y is below 0.5, outside the minute strip; x 13.75 gives hour 13 and minute
	 * (825 % 60) = 45. Above that, the last hour is kept and drawMinuteTarget sets the minute.
	 */
	private void drawDragHighlight(DataDrawer dd) {
		double pt = dd.pixelsToX(dragPoint.x);
		int hour = (int) pt;
		double yLoc = dd.pixelsToY(dragPoint.y);
		if(yLoc < 0.5){
			highlightHour = hour;;
			highlightMinute = (int) ((pt * 60) % 60);
		}
		dd.setColor(Color.pink);
		dd.fillRect(highlightHour, 0, highlightHour + 1,1);
	}

	/**
	 * Walks events in offset order; lastX is the right end of the furthest label so far, and a dot
	 * that would start before it is stepped up one line height, wrapping modulo (1 - increment),
	 * else placed back at 0.5. With increment 0.2 successive overlapping dots go 0.5, 0.7, then
	 * 0.9 % 0.8, about 0.1.
	 */
	private void drawEvents(DataDrawer dd) {
		final Color c = dd.getColor();
		dd.setColor(Color.orange);
		double radius = dd.pixelsToWidth(5);
		// Far left of any hour so the first event never counts as overlapping and sits at 0.5.
		double lastX = -1000;
		double y = 0.5;
		double increment = dd.lineHeight();

		final DrawingQueue queue = new DrawingQueue(dd);
		assertEventsInOrder();
		for (TimelineEvent e : events){
			double x = e.getOffsetHours() + start;
			String s = e.getEvent().toString();

			if(x - radius < lastX){
				y = (y + increment) % (1 - increment);
			} else {
				y = 0.5;
			}
			dd.setColor(Color.orange); // reset colour after label drawn
			dd.fillCircle(x, y, radius);
			queue.drawString(s, x + radius, y);
			// Math.max keeps lastX from moving left when a short label ends before an earlier,
			// longer one.
			lastX = Math.max( x + radius + dd.stringWidth(s), lastX);
			// The radius is in x units; converting through pixels gives the same on-screen size in
			// y units, since the two axes scale differently.
			double radiusInHeight = Math.abs(dd.pixelsToHeight(dd.widthToPixels(radius)));
			// The box runs from the dot's left edge to the label's end at lastX and is read by
			// findEvent.
			e.setBounds(x - radius, y - radiusInHeight, lastX, y + Math.max(radiusInHeight, dd.lineHeight()));
		}
		dd.setColor(c);
		queue.flush();
	}

	/**
	 * True once the span passes hour 24, e.g. start 20 with range 8 ends at 28.
	 */
	private boolean isMultiday() {
		return start + range > 24;
	}

	/**
	 * Insets keep 10 pixels on each side, one font line below for hour labels and, for a multi-day
	 * span, one more line above for day labels; the result is also kept in the dd field.
	 */
	private DataDrawer getDrawer(Graphics g) {
		int topLabelSpace = 0;
		final FontMetrics fm = g.getFontMetrics();
		if(isMultiday())   topLabelSpace = fm.getHeight();
		
		dd = new DataDrawer((Graphics2D) g, this,new Insets(topLabelSpace+10,10,fm.getHeight()+10,10));
		dd.setXRange(start, start + range);
		dd.setYRange(0, 1);
		return dd;
	}

	/**
	 * Day bands: each multiple of 24 inside the span closes a box from the previous boundary. With
	 * start 20 and range 40, "Day 1" is centred at 22 over 20..24, "Day 2" at 36 over 24..48, and
	 * the last box 48..60 gets "Day " + 84 / 24, "Day 3", at 54.
	 */
	private void drawLabels(DataDrawer dd, FontMetrics fm) {
		double labelY = dd.pixelsToHeight(fm.getHeight());
		double yDayLabel = 1-dd.pixelsToHeight(fm.getDescent());
		double yDayLabelTop = 1-dd.pixelsToHeight(fm.getHeight()); // visual (upside down) top

		if(isMultiday()){
			int last = start;
			dd.drawLine(start + range, 1, start + range, yDayLabel);
			dd.drawLine(start + range, 1, start + range, 1+labelY);
			for(int i = 24; i < start + range; i+=24){
				dd.drawStringCentered("Day " + (i / 24), (i + last) / 2, yDayLabel);
				dd.drawRect(last, 1, i, yDayLabelTop);
				last = i;
			}
			dd.drawRect(last, 1, start + range, yDayLabelTop);
			dd.drawString("Day " + (start + range + 24) / 24, (start + range + last) / 2, yDayLabel);
		}

		for(int i = start; i <= start + range; i++){
			dd.setColor(Color.gray);
			dd.drawLine(i, 0, i, 1);
		}
		// The label step comes from how many hours the text "24" is wide: over about 1, 2 or 4
		// hours gives a label every 2, 4 or 6 hours. Labels wrap with i % 24, so hour 26 shows
		// "2".
		double labelWidth = dd.stringWidth("24");
		int inc = 1;
		if(labelWidth > 3.9){
			inc = 6;
		} else if (labelWidth > 1.9){
			inc = 4;
		} else if (labelWidth > 0.9){
			inc = 2;
		}
		for(int i = start; i <= start + range; i+=inc){
			dd.setColor(Color.black);
			dd.drawStringCentered(""+(i % 24), i, labelY);
		}
	}

	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getRange() {
		return range;
	}
	public void setRange(int range) {
		this.range = range;
	}
	
	public Iterator<TimelineEvent> iterator() {
		return events.iterator();
	}

	public void add(TimelineEvent e) {
		events.add(e);
		assertEventsInOrder();
		repaint();
	}

	/**
	 * offset starts at -1 so any non-negative first offset passes; a RuntimeException is thrown as
	 * soon as an offset is smaller than the one before it.
	 */
	private void assertEventsInOrder() {
		int offset = -1;
		for (TimelineEvent e : events){
			if(offset > e.getOffsetSeconds()) throw new RuntimeException("Events not sorted");
			offset = e.getOffsetSeconds();
		}
	}

	public void remove(TimelineEvent event) {
		// Dropped from the selection so paint does not outline an event that is no longer listed.
		if(selectedEvent == event) selectedEvent = null;
		events.remove(event);
		repaint();
	}
	
	/**
	 * Returns the live set itself, so changes made through it take effect without a repaint.
	 */
	public Collection<TimelineEvent> getList() {
		return events;
	}
	public void setList(List<TimelineEvent> e) {
		// Replaces the contents; entries with equal offsets collapse into one, and invalidate is
		// called here rather than repaint.
		events.clear();
		events.addAll(e);
		invalidate();
	}
	
	class mouseHandler extends MouseAdapter {
		/**
		 * Tells a drag from a plain click between press and release.
		 */
		private boolean dragged;

		@Override
		public void mousePressed(MouseEvent e) {
			// The popup trigger is checked on both press and release because platforms differ on
			// which of the two reports it.
			if(checkPopup(e)) return;
			if(e.getButton() == MouseEvent.BUTTON1){
				TimelineEvent event = findEvent(e.getPoint());
				if(null == event) return;
				
				draggingEvent = event;
				dragged = false;
				// The event leaves the set as soon as it is pressed, so it is neither drawn nor
				// hit while dragged; the release must add it back.
				remove(event);
				dragPoint = e.getPoint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// A drag that did not start on an event leaves dragPoint null and is ignored.
			if(isDragging()) {
				dragged = true;
				dragPoint = e.getPoint();
				repaint();
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e){
			checkPopup(e);
			if(isDragging() && draggingEvent != null){
				if(dragged){
					handleDrop(draggingEvent);
				} else {
					// A press without movement restores the event at its old offset.
					TimelineEvent event = draggingEvent;
					draggingEvent = null;
					clearDragging();
					add(event);
				}
			}
		}
		@SuppressWarnings("serial")
		private boolean checkPopup(MouseEvent e) {
			if(e.isPopupTrigger()){
				final TimelineEvent event = findEvent(e.getPoint());
				if(event != null){
					selectedEvent = event;
					repaint();
					final JPopupMenu menu = new JPopupMenu();
					JMenuItem menuItem = new NMMenuItem(Symbol.Delete);
					menuItem.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							remove(event);
						}
					});
					
					menuItem.addComponentListener(new ComponentListener() {
						
						@Override
						public void componentShown(ComponentEvent e) {
							return;
						}
						
						@Override
						public void componentResized(ComponentEvent e) {
							return;
						}
						
						@Override
						public void componentMoved(ComponentEvent e) {
							return;
						}
						
						@Override
						public void componentHidden(ComponentEvent e) {
							selectedEvent = null;
						}
					});
					menu.add(menuItem);
					menu.show(Timeline.this,e.getX(),e.getY());
					return true;
				}				
			}
			return false;
		}
	}
	
	/**
	 * Converts the pixel point with the drawer from the last paint and returns the first event, in
	 * offset order, whose stored box contains it, or null.
	 */
	public TimelineEvent findEvent(Point point) {
		for (TimelineEvent e : events){
			if(e.isInside(dd.pixelsToLocation(point))) return e;
		}
		return null;
	}

	/**
	 * Example: with start 6 and a picked time of 13:30, dropTime 13.5 gives an offset of 7.5
	 * hours, 27000 seconds. A time at or past either end leaves the event out of the set.
	 */
	private void handleDrop(TimelineEvent event) {
		draggingEvent = null;
		clearDragging();
		double dropTime = highlightHour + highlightMinute / 60.0;
		if(dropTime > start && dropTime <  start + range){
			event.setOffsetHours(dropTime - start);
			add(event);
		}
	}

	public void setDragEnabled(boolean b) {
		dragEnabled = b;
		// Accepts only drops that carry the string flavor at a point inside the hour and 0..1
		// range; while hovering, canImport sets dragPoint so paint shows the same highlight and
		// popup as an internal drag.
		setTransferHandler(new TransferHandler() {
			public boolean canImport(TransferHandler.TransferSupport support) {
				if(! support.isDrop()) { clearDragging(); return false; }
				
				TransferHandler.DropLocation dl = support.getDropLocation();
				Point pt = dl.getDropPoint();
				Point2D loc = dd.pixelsToLocation(pt);
				double xLoc = loc.getX();
				double yLoc = loc.getY();
				if(xLoc < start || xLoc > start + range || yLoc < 0 || yLoc > 1){
					clearDragging();
					return false;
				}
				dragPoint = pt;
				repaint();
				for (DataFlavor df : support.getDataFlavors()) {
					if(df.equals(DataFlavor.stringFlavor)){
						return true;
					}
				}
				clearDragging();
				return false;
			}
			
			public boolean importData(TransferHandler.TransferSupport support) {
				try {
					Transferable t = support.getTransferable();

					String s = (String) t.getTransferData(DataFlavor.stringFlavor);
					// The new event's offset is 0 until handleDrop sets it from the picked time.
					handleDrop(new TimelineEvent(s));
					return super.importData(support);
				} catch (HeadlessException e) {
					throw new RuntimeException(e);
				} catch (UnsupportedFlavorException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					// A read failure reports the import as failed; the other failures are rethrown
					// unchecked.
					return false;
				}
			}
		});
	}
	/**
	 * Hides the popup and ends the drag state, then repaints so the highlights disappear.
	 */
	protected void clearDragging() {
		clearPopup();
		dragPoint = null;
		repaint();
	}
	
	protected void setDragging(boolean isDragging){
		
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	/**
	 * Puts a label with the time 10 pixels right of and 15 pixels above the pointer in screen
	 * coordinates, hiding any earlier popup first.
	 */
	protected void popupLocation(String time, Point p) {
		// screen position approximated from the component's location on screen
		Point wPoint = getLocationOnScreen();
		int i = p.x + wPoint.x + 10;			
		int j = p.y + wPoint.y - 15;			
		if(lastPopupX == i && lastPopupY == j) return; // Avoid unnecesarry work

		if(popup != null) popup.hide();

		popup = fact.getPopup(this, new JLabel(time), i, j);
		popup.show();
		lastPopupX = i;
		lastPopupY = j;
	}

	private void clearPopup() {
		if(popup != null){
			popup.hide();
			popup = null;
			// Resetting the stored position makes the next popupLocation call show a popup again.
			lastPopupX = lastPopupY = 0;
		}
	}

	/**
	 * Wraps hours at 24 after truncating; 25.5 gives h 1, m 1530 % 60 = 30, s 0, "01:30:00", and
	 * 13.755 gives 13, 825.3 % 60 → 45 and 49518 % 60 = 18, "13:45:18".
	 */
	protected String formatTime(double hours) {
		int h = (int) hours % 24;
		int m = (int) ((hours * 60) % 60);
		int s = (int) ((hours * 3600) % 60);
		return String.format("%02d:%02d:%02d", h, m, s);
	}
}
