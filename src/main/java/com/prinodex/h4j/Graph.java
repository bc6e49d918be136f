/*
 * Base panel for graphs drawn offscreen: paint sizes a BufferedImage to the panel, sets _busy,
 * lets subclasses draw through paintImpl and the helpers that target _graphics, then clears _busy.
 * Mouse listeners copy press and drag points into shared fields and call overridable hooks; a drag
 * that leaves the press point counts as a selection, reported to SelectionChangeListeners. Static
 * state drives one automatic scan at a time: a Cont thread repeatedly sends autoKey to the
 * registered panel until more() is false or the scan is switched off.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class Graph extends JPanel implements SelectionSource {

	protected boolean skipPaintingHack;
	
	static final BasicStroke Dot = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{1.0f}, 0.0f);

	protected static final BasicStroke Dash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{5.0f}, 0.0f);

	protected static final BasicStroke Solid = new BasicStroke();
		
	static BasicStroke Solidx;

	final static String AutoMsg = Symbol.Scan_Message.getText();

	final static String AutoDelay = Symbol.Scan_Delay.getText();

	/**
	 * Milliseconds the scan thread sleeps after each step; autoSpeed moves it in 20 ms steps and
	 * never below 0.
	 */
	private static int _autoDelay = 0;

	protected final boolean _hasOxiData = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().hasData();
	protected final boolean _hasAnnoData = Ann.data();
	protected final int _nChans = ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().nChans();
	protected final int _nChansSt = ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().nChansSt();
	protected final Mdi _parent;
	protected final Br _br;

	/**
	 * Scan state is static, so only one panel can be scanning; _wasAuto remembers whether the last
	 * stop ended a running scan.
	 */
	private static boolean _auto;
	private static boolean _wasAuto;
	private static JButton _scanButton;
	private static Graph _scanPanel;
	private static Color _scanBackground;

	public Off _beg = new Off(Off._cur);

	public static boolean auto() {
		return _auto;
	}

	public BufferedImage getBufferedImage() {
		return _bi;
	}

	protected static boolean wasAuto() {
		return _wasAuto;
	}

	protected static void wasAutoClr() {
		_wasAuto = false;
	}

	static boolean jpg() {
		return false;
	}

	protected void autoKey() {
		// Each scan step is passed to key with code 34 and no modifiers; subclasses give key its
		// effect.
		key(34, 0);
	}

	BufferedImage bi() {
		return _bi;
	}

	public boolean busy() {
		return _busy;
	}

	public Off beg() {
		return _beg;
	}

	protected void drawImage() {
		_g0.drawImage(_bi, 0, 0, this);
	}

	protected boolean expand() {
		return _parent.expand();
	}

	boolean first() {
		return _first;
	}

	int h() {
		return _windowHeight;
	}

	protected void key(int c, int m) {
		return;
	}

	protected boolean more() {
		return true;
	}

	protected boolean old() {
		return _old > 0;
	}

	/**
	 * A selection exists once the drag point has left the press point; dragOff puts them back
	 * together to clear it.
	 */
	protected boolean isDragX() {
		return _dragX != _mouseX;
	}

	boolean isDragY() {
		return _dragY != _mouseY;
	}

	public boolean isDrag() {
		return isDragX() || isDragY();
	}

	boolean isReady() {
		return _parent.isReady();
	}

	protected void dragOff() {
		_dragX = _mouseX;
		_dragY = _mouseY;
		fireSelectionChanged();
	}

	protected boolean mouseDbl() {
		return mouseL() && _me.getClickCount() > 1;
	}

	boolean mouseL() {
		return mouseL(_me);
	}

	boolean mouseR() {
		return mouseR(_me);
	}

	static boolean mouseL(MouseEvent e) {
		return e != null && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
	}

	static boolean mouseR(MouseEvent e) {
		return e != null && (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
	}

	protected void mousePress() { ; }
	protected void mouseRel() { ; }
	protected void mouseDrag() { ; }
	protected void mouseMove() { ; }

	protected boolean mouseShiftCtrl() {
		return _mouseCtrl || _mouseShift;
	}
	
	int moveX() {
		return _moveX;
	}

	int moveY() {
		return _moveY;
	}

	public void setOld() {
		// Requests a full redraw: the next paint resets the press and drag points and refills the
		// background.
		_old = 2;
		setDirty();
	}

	void setOld(int v) {
		_old = v;
	}

	int w() {
		return _windowWidth;
	}

	protected void paintInit() { ; }
	public void paintResize() { ; }

	protected abstract void paintImpl(Graphics2D g);

	protected Mdi parent() {
		return _parent;
	}

	void setReady() {
		_ready = true;
	}

	void setExpand() {
	}

	int xPct(int pct) {
		// Integer math multiplies before dividing, so 25 percent of a 301-pixel width gives 7525 /
		// 100 = 75.
		return pct * _windowWidth / 100;
	}

	protected int yPct(int pct) {
		return pct * _windowHeight / 100;
	}

	int xPct(double pct) {
		return (int) (pct * _windowWidth / 100);
	}

	int yPct(double pct) {
		return (int) (pct * _windowHeight / 100);
	}

	protected int th2(Graphics g) {
		return g.getFontMetrics().getHeight() * 3 / 10;
	}

	protected void shutdown() {
		return;
	}

	protected void sync() {
	}

	protected void clearAll() {
		_graphics.clearRect(0, 0, _windowWidth, _windowHeight);
	}

	protected void drawString(String s, int x, int y) {
		_graphics.drawString(s, x, y);
	}

	protected void setColor(Color c) {
		_graphics.setColor(c);
	}

	protected void setFnt(Font f) {
		_graphics.setFont(f);
	}

	protected boolean _mouseShift;
	protected boolean _mouseCtrl;
	protected boolean _first;

	protected Graphics2D _g0;
	
	protected Graphics2D _graphics;
	protected BufferedImage _bi;
	public int _windowWidth;
	public int _windowHeight;
	protected int _moveX;
	protected int _moveY;
	protected boolean _busy;
	protected boolean _ready;
	protected int _old;
	protected int _mouseX;
	protected int _mouseY;
	protected int _dragX;
	protected int _dragY;
	protected int _dragX1;
	protected int _dragX2;
	protected int _dragY1;
	protected int _dragY2;
	protected int _mmoveX;
	protected int _mmoveY;
	protected MouseEvent _me;
	protected Rectangle _clip;

	Graph(Mdi parent, Patient patient, GraphSpecification spec) {
		this(parent, patient);
		this.graphSpec = spec;
	}

	protected Graph(Mdi parent, Patient patient) {
		_parent = parent;
		if (parent != null) {
			_br = parent.barx();
		} else {
			_br = null;
		}
		// Building any graph switches a running scan off, since Cont loops only while _auto is
		// true, and forgets the scan panel and button.
		_auto = false;
		_scanPanel = null;
		_scanButton = null;
		currentPatient = patient;
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) { ; }
			public void mouseEntered(MouseEvent e) { ; }
			public void mouseExited(MouseEvent e) { ; }
			public void mousePressed(MouseEvent e) {
				// setAuto(false) copies the old _auto into _wasAuto, so a press that interrupts a
				// scan is still handled even if the panel is busy.
				_mouseCtrl = _mouseShift = false;
				setAuto(false);
				if (e == null || (_busy && !_wasAuto)) {
					return;
				}
				if (mouseL(e)) {
					final Point p = e.getPoint();
					_me = e;
					_mouseX = _dragX = p.x;
					_mouseY = _dragY = p.y;
					_mouseShift = e.isShiftDown();
					_mouseCtrl = e.isControlDown();
					mousePress();
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e == null || _busy) {
					return;
				}
				requestFocus();
				if (mouseL(e)) {
					mouseRel();
				} else if (mouseR(e)) {
					ApplicationView.getRoot().mouseRight();
				}
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				_mmoveX = p.x;
				_mmoveY = p.y;
				mouseMove();
			}
			public void mouseDragged(MouseEvent e) {
				if (_busy || e == null) {
					return;
				}
				if (mouseL(e)) {
					final Point p = e.getPoint();
					_me = e;
					_dragX = p.x;
					_dragY = p.y;
					// Corners are ordered whatever the drag direction: press (50,40) dragged to
					// (20,70) gives X1=20, Y1=40, X2=50, Y2=70; only the low corner is held at 0
					// or above.
					_dragX1 = Math.max(0, Math.min(_dragX, _mouseX));
					_dragY1 = Math.max(0, Math.min(_dragY, _mouseY));
					_dragX2 = Math.max(_dragX, _mouseX);
					_dragY2 = Math.max(_dragY, _mouseY);
					mouseDrag();
				}
			}
		});
	}

	void backgroundColor(Color c) {
		_graphics.setBackground(c);
		_g0.setColor(c);
	}

	public void paint1(Graphics g) {
		super.paint(g);
	}

    @Override
	public void paint(Graphics g) {
		if (skipPaintingHack) {
			super.paint(g);
			return;
		}
		
    	final Dimension d = getSize();
    	final int w = d.width;
    	final int h = d.height;
		paint(g, w, h, ApplicationModelWithPatient.model().getCurrentPatient().cBack());
    }

	/**
	 * Renders into the offscreen image, recreating it when the panel size changes.
	 */
	public void paint(Graphics g, final int w, final int h, final Color background) {
		if (w < 1 || h < 1) {
			return;
		}
		_g0 = (Graphics2D) g;
		Shape clip = g.getClip();
		if (null != clip) {
			_clip = clip.getBounds();
		}
		_old = Math.min(_old, 1);
		// _busy stays true until painting ends, so setDirty and the mouse handlers ignore requests
		// made meanwhile.
		_busy = true;
		_first = _bi == null;
		// A pending full redraw clears the press and drag points, dropping any selection; this
		// check comes before the resize test, so a resize alone keeps the selection.
		if (old()) {//old() returns true if "_old > 0" 
			_dragY = 0;
			_dragX = 0;
			_mouseY = 0;
			_mouseX = 0;
		}
		// The image is rebuilt at the new size, forcing a full redraw and calling the paintResize
		// hook before paintInit.
		if (_bi == null || w != _windowWidth || h != _windowHeight) {
			_windowWidth = w;
			_windowHeight = h;
			_old = 1;
			_bi = new BufferedImage(_windowWidth, _windowHeight,
					BufferedImage.TYPE_BYTE_INDEXED);
			_graphics = _bi.createGraphics();
			paintResize();
		}
		paintInit();
		if (old())
			backgroundColor(background);
		paintImpl(_graphics);
		// The passed Graphics is disposed here, so callers must not use it after paint returns.
		g.dispose();
		_busy = false;
		// A further repaint is requested only while _old remains positive and no scan is running.
		_old = S.range(0, 1, _old - 1);
		if (!_auto && _old > 0)
			repaint();
	}

	static void tickAuto() {
		try {
			// Any exception from the scan step is caught and dropped, so the scan thread keeps
			// looping.
			if (_scanPanel.more()) {
				_scanPanel.autoKey();
			} else {
				_auto = false;
				_scanPanel._old = 1;
				_scanPanel.repaint();
				setAuto(false);
			}
		} catch (Exception e) {}
	}

	public static void setAuto(JButton w, Graph p) {
		_scanPanel = p;
		_scanButton = w;
		// The button's own background is saved only the first time, so it can be restored after
		// the green scanning colour.
		if (w != null && _scanBackground == null) {
			_scanBackground = _scanButton.getBackground();
		}
		setAuto(!_auto);
	}

	static class Cont extends Thread {

		public void run() {
			// The scan message stays on the status bar while the loop runs; steps are skipped
			// while the panel is hidden or busy painting, polling every 1 ms.
			ApplicationView.getInstance().getStatusBar().perm(AutoMsg);
			while (_auto) {
				if (_scanPanel.isVisible() && !_scanPanel.busy()) {
					tickAuto();
					if (_autoDelay > 0) {
						try {
							sleep(_autoDelay);
						} catch (Exception e) {
						}
					}
				} else {
					try {
						sleep(1);
					} catch (Exception e) {
					}
				}
			}
			ApplicationView.getInstance().getStatusBar().permBlank();
		}

	}

	public static void setAuto(boolean v) {
		// Starting needs a panel that has more to show; otherwise this falls to the stop branch,
		// so setAuto(true) with nothing left just stops.
		if (v && _scanPanel.more()) {
			final Cont cont = new Cont();
			_auto = true;
			if (ApplicationView.getRoot().getComponent() instanceof Mdi) {
				Mdi mdi = (Mdi)ApplicationView.getRoot().getComponent();
	            mdi.scroll().setDrag(false);
			}
			cont.start();
		} else {
			_wasAuto = _auto;
			_auto = false;
			_scanPanel = null;
			// Ending a running scan in the Cmd12Strips view asks that view's pane for a full
			// redraw.
			if (_wasAuto && ApplicationView.getRoot().cmd() == ECmd.Cmd12Strips) {
				((Mdi) ApplicationView.getRoot().getComponent()).panex().setOld();
			}
		}
		if (_scanButton != null) {
			_scanButton.setBackground(_auto ? Color.green : _scanBackground);
		}
	}

	void key0(int c, int m) {
		setAuto(false);
		if (busy()) {
			return;
		}
		key(c, m);
	}

	public void setDirty() {
		// Repaint requests coalesce: while one is pending or a paint is running, further calls do
		// nothing until paint clears _busy.
		if (!_busy) {
			_busy = true;
			repaint();
		}
	}

	protected void setDirty(int x, int y, int w, int h) {
		if (!_busy) {
			_busy = true;
			// S.range gets the window limits 0.._windowWidth for x and 1.._windowWidth - x + 1 for
			// w, so with a width of 100 and x = 40, w's upper limit is 61.
			x = S.range(0, _windowWidth, x);
			y = S.range(0, _windowHeight, y);
			w = S.range(1, _windowWidth - x + 1, w);
			h = S.range(1, _windowHeight - y + 1, h);
			repaint(new Rectangle(x, y, w, h));
		}
	}

	protected void paintNow(int old) {
		backgroundColor(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		_old = old;
		_busy = true;
		paintImmediately (0, 0, _windowWidth, _windowHeight);
	}

	protected void drawLine(int x1, int y1, int x2, int y2) {
		moveTo(x1, y1);
		lineTo(x2, y2);
	}

	protected void drawVert(String s, float x, float y) {
		AffineTransform transform0 = _graphics.getTransform();
		// Rotating by minus a quarter turn about (x, y) makes the text read upwards from that
		// point; the saved transform is restored after.
		AffineTransform transform1 = AffineTransform.getRotateInstance(-1.57079632679489662, x, y);
		_graphics.transform(transform1);
		_graphics.drawString(s, x, y);
		_graphics.setTransform(transform0);
	}

	/**
	 * Copies only the last clip rectangle from the image to the screen; _clip and _g0 come from
	 * the latest paint.
	 */
	protected void drawClip() {
		_g0.drawImage(_bi, _clip.x, _clip.y, (_clip.x + _clip.width), (_clip.y + _clip.height), 
				_clip.x, _clip.y, (_clip.x + _clip.width), (_clip.y + _clip.height), this);
	}

	public void repaint() {
		super.repaint();
	}

	protected int stringWidth(String s, Graphics g) {
		return g.getFontMetrics().stringWidth(s);
	}

	protected int stringWidth(String s) {
		return stringWidth(s, _graphics);
	}

	protected int center(String s, int w) {
		return center(s, w, 0);
	}

	protected int center(String s, int w, int x) {
		// The text is centred in w starting at x: w = 100 and a 31-pixel string give x + 35.
		return x + (w - stringWidth(s) + 1) / 2;
	}

	protected int stringHeight () {
		return stringHeight (_graphics);
	}

	protected int stringHeight(Graphics g) {
		return g.getFontMetrics().getHeight();
	}

	protected void moveTo(int x, int y) {
		_moveX = x;
		_moveY = y;
	}

	protected void lineTo(int x, int y) {
		// Draws from the pen position and moves the pen, so successive lineTo calls form a
		// connected polyline.
		_graphics.drawLine(_moveX, _moveY, x, y);
		_moveX = x;
		_moveY = y;
	}

	static boolean autoSpeed(int c) {
		int k;
		// '=' and 'k' shorten the delay by 20 ms, '-', '_' and 'm' lengthen it; the result is held
		// at 0 or more, e.g. 10 ms then '=' gives 0.
		switch (c) {
	    case '=':
	    case 'k':
	    	k = 10;
	    	break;
		case '-':
		case '_':
		case 'm':
			k = 11;
			break;
		default:
			k = -1;
	    }
	    // Only speed keys update the delay and status bar; the return value tells whether c was a
	    // speed key.
	    if (k > -1) {
			int delay = _autoDelay;
			if (k == 10) {
				delay -= 20;
			} else if (k == 11) {
				delay += 20;
			} else {
				delay = 20 * k;
			}
			_autoDelay = Math.max(0, delay);
			String s = Format.sprintf(AutoDelay, new Parameters().add(_autoDelay));
			ApplicationView.getInstance().getStatusBar().perm(s);
		}
		return k > -1;
	}

	static {
		String fld;
		// A Stroke debug entry gives the width for Solidx, parsed with S.atod; without it Solidx
		// stays null.
		if ((fld = HolterApplicationModel.model().ini().debugS("Stroke")) != null) {
			Solidx = new BasicStroke((float) S.atod(fld));
		} else {
			Solidx = null;
		}
	}
	
	public GraphSpecification getGraphSpec() {
		return graphSpec;
	}
	
	private Set<SelectionChangeListener> listeners = new HashSet<SelectionChangeListener>();
	protected Patient currentPatient;
    GraphSpecification graphSpec = null;
	
	public void addSelectionChangeListener(SelectionChangeListener listener) {
		listeners.add(listener);
	}
	/**
	 * 
	 * @return true if the user has made a selection on the graph
	 */
	public boolean hasSelection() {
		return isDrag();
	}

	/**
	 * The x value associated with the first selected beat.
	 * @return 0 in this base class.
	 */
	public int getFirstSelected() {
		return 0;
	}
	/**
	 * The x value associated with the last selected beat.
	 * @return 0 in this base class.
	 */
	public int getLastSelected() {
		return 0;
	}

	/**
	 * Notify all registered listeners that the current selection has changed.
	 */
	protected void fireSelectionChanged() {
		for (SelectionChangeListener l : listeners) {
			l.selectionChanged(this);
		}
	}

}
