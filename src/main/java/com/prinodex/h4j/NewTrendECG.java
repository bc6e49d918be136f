package com.prinodex.h4j;

import com.prinodex.share.Off;
import com.prinodex.share.PurePatient;
import com.prinodex.share.WeakObserverProxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Observable;
import java.util.Observer;

/**
 * Strip view of the ECG around the current position, with one trace per channel, a beat label, and
 * a background grid. It repaints when the position or the patient changes.
 */
public class NewTrendECG extends NewGraph implements Observer {
	int beatRecordNumber = 0;
	int timeScale = 0;
	private BeatFile.Record beatRecord = BeatFile.Record.ZeroRecord;
	boolean useBeatRecord = true;
	int len = 180; // number of samples to display
	AffineTransform[] channelTransforms;
	private int numberOfChannels;
	int[] percentLocations;
	int percentHeight;
	private int[] xCoordinates;
	private Patient myPatient;

	private NewTrendECG(Patient patient) {
		super();
		this.myPatient = patient;
		getInfo().dispayAxes = false;
		}

	/**
	 * Constructor used when we want to draw multiple ecg traces on the
	 * screen at one time.
	 * @param p the patient
	 * @param percentHeight the height of each trace as a percentage of the screen height.
	 * @param yPercent YPercentages, The percentage of the screen height at
	 * 	which to draw the ECG trace.  This must be an array of percentages,
	 *  one percentage per ECG trace to be drawn.
	 */
	public NewTrendECG(Patient p, int percentHeight, int... yPercent) {
		// That constructor does not use its bounds.
		this(p, 0, 0, 0, 0);
		this.percentLocations = yPercent;
		this.percentHeight = percentHeight;
	}

	public NewTrendECG( Patient p, int x, int y, int w, int h ) {
		this(p);
		// Off._cur reaches this view only through the proxy. The proxy is removed when the current
		// patient closes.
		observerProxy = new WeakObserverProxy(this);
		Off._cur.addObserver(observerProxy);

		Patient currentPatient = model.getCurrentPatient();
		currentPatient.addPatientListener(new PatientAdapter() {
			@Override
			public void patientClosing(PurePatient pat) {
				Off._cur.deleteObserver(observerProxy);
			}
		});
		currentPatient.addObserver(this);
		numberOfChannels = currentPatient.getDCInstance().nChansSt();
		initializeXData();
		// Reads the beat now so that the first paint does not use ZeroRecord.
		updateBeat(Off._cur);
	}

	@Override
	public void doLayout() {
		super.doLayout();
		onLayoutChange();
	}

	private void onLayoutChange() {
		int windowScale = 2;
		timeScale = 180 / windowScale;
		int w = getWidth();
		int h = getHeight();
		if (percentLocations != null) {
			percentLayout(windowScale, w, h);
		} else {
			autoLayout(windowScale, w, h);
		}
	}

	private void percentLayout(int windowScale, int w, int h) {
		channelTransforms= new AffineTransform[numberOfChannels];
		// Set up the transformations that allow the ecg trace to be drawn
		// at the desired location for each trace that is being drawn.
		for (int i = 0; i < numberOfChannels; i++) {
			channelTransforms[i] = new AffineTransform();
			// Places the trace at the middle of its band. The integer division truncates odd
			// heights. For example, location 20 and height 30 give 0.35*h. There must be at least
			// numberOfChannels entries in percentLocations.
			double offsetRatio = (percentLocations[i] + percentHeight/2) / 100.0;
			channelTransforms[i].translate(0, offsetRatio * h);
			// Spreads len samples across the width, so 360 pixels for 180 samples gives 2 pixels
			// per sample. The negative y scale draws larger values upward.
			channelTransforms[i].scale ((float) w/len, -1.0f/windowScale);
		}
	}

	private void autoLayout(int windowScale, int w, int h) {
		AffineTransform scaledTx = new AffineTransform();
		// Splits the height into numberOfChannels+1 bands. Multiplying by -windowScale cancels the
		// -1/windowScale y scale, so channel i sits (i+1) bands down. For example, h=400 and 3
		// channels give y=-200, and the baselines land at 100, 200 and 300 pixels.
		int y = h / ( numberOfChannels +1 );
		y *= -windowScale;
		// First scale the transformation so that the trace can be drawn
		// nicely with simple coordinates into the sub region of the height.
		scaledTx.scale ((float) w/len, -1.0f/windowScale);

		// Set up the transformations that allow the ecg trace to be drawn
		// at the desired location for each trace that is being drawn.
		channelTransforms= new AffineTransform[numberOfChannels];
		for (int i = 0; i < numberOfChannels; i++) {
			channelTransforms[i] = new AffineTransform( scaledTx );
			channelTransforms[i].translate( 0, (i+1)*y);
		}
	}

	static int count = 0;
	private ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
	private WeakObserverProxy observerProxy;

	@Override
	protected void drawData(Graphics2D g, GraphRenderer graphRenderer, double i, double endX) {
		int w = getWidth();
		int h = getHeight();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        int off = getOffset();
		NewDC dc = new NewDC(myPatient, off, len);
		DCFile.LeadsRecord[] leadsRecords = dc.getLeadsRecords();

		g.setBackground(myPatient.cBack());
		g.clearRect(0, 0, w, h);
		drawGrid(g, w, h);
		// Positions the beat file at the window's centre sample, so r() gives that beat's label.
		myPatient.getBeatFile().beat(off+len/2);
		drawLabel(g, myPatient.getBeatFile().r());

		drawChannels(g, dc, leadsRecords);
	}

	private int getOffset() {
		int off = 0;
		if (useBeatRecord) {
			// Starts the window len/2 samples before the beat, plus 18. For example, a beat at
			// 1000 with len 180 gives 928, so the window covers samples 928 to 1107.
			off = beatRecord._off - (len /2) + 18;
		}
		else {
			off = (Off._cur._v - (len /2) + 18);
		}
		return off;
	}

	private void drawChannels(Graphics2D graphics2d, NewDC dc, DCFile.LeadsRecord[] leadsRecords) {
		int py[] = new int[len];
		int y, val;
		// Draw a trace for each channel
		boolean[] hideChannel = ApplicationModelWithPatient.model().getCurrentPatient().getHideChan();
		AffineTransform base = graphics2d.getTransform();

		for (int chan = 0; chan < numberOfChannels; chan ++) {
			// hideChannel must have an entry for every channel index below numberOfChannels.
			if (hideChannel[chan]) {
				continue;
			}
			y = 0;
			for (int i = 0; i < len; i++) {
				// Needs at least len lead records from NewDC.
				val = leadsRecords[i]._chans[chan];
				y += val;
				py[i] = val;
			}
			AffineTransform tmpAT = new AffineTransform( channelTransforms[chan] );
			// y/len is the integer mean of the window, so subtracting it centres each trace on its
			// own baseline. For example, 180 samples summing to 9000 shift the trace by -50 sample
			// units.
			tmpAT.translate( 0, -y/len);
			graphics2d.setTransform(base);
			graphics2d.transform(tmpAT);
			drawTrace( graphics2d, dc.getBms(), len, xCoordinates, py );
		} // for each trace
	}

	private void drawLabel(Graphics2D g, BeatFile.Record r) {
		g.setColor(myPatient.cRRText());
		g.setFont(E.FontLabel);
		FontMetrics fm = g.getFontMetrics();
		int h = fm.getMaxDescent() + fm.getMaxAscent();
		g.drawString(r.getLabel(), 0, h);
	}

	private void drawTrace(Graphics g, DCFile.BM bm[], int len, int x[], int y[])
		{int bidx = 0;
			Color c = bm[0]._color;
			int newX = 0, newY = 0;
		DCFile.BM bb = null;
			g.setColor(c);
		// The colour switches after the segment to sample i is drawn, so that segment keeps the
		// previous block's colour. The first segment starts from (0,0).
		for (int i = bidx; i < len; i++) {
			bb = bm[bidx];
			// advance to the block that covers sample i
			while ((bb._pos + bb._len) < i) bb = bm[++bidx];
			Color cc = bb._color;
			g.drawLine(newX, newY, x[i], y[i]);
			newX = x[i];
			newY = y[i];
				if (cc != c) {
					g.setColor(bb._color);
					c = bb._color;
				}
			} // for i
		}

	private void drawGrid(Graphics2D g, int w, int h) {
		final int WGrid = 36;
		final int HGrid = 20;
		g.setColor(myPatient.cEcgGrid());
		for (int i = 0; i < w; i += WGrid)
		for (int j = 0; j < h; j += HGrid) {
				g.drawLine(i, 0, i, j);
				g.drawLine(0, j, i, j);
			}
	}
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(200, 200);
	}
	@Override
	public void update(Observable o, Object arg) {
		// Only position changes move the beat. Other notifications, such as from the patient, just
		// repaint.
		if ( o == Off._cur) {
			updateBeat(Off._cur);
		}
		repaint();
	}

	private void updateBeat(Off off) {
		BeatFile beatFile = myPatient.getBeatFile();
		// While the file is closed, the previous beat number and record are kept.
		if (beatFile.isClosed()) {
			return;
		}
		beatRecordNumber = beatFile.beat(off);
		beatRecord = beatFile.r();
	}

	protected int getTimeSampleCount() {
		return 180;
	}

	private void initializeXData() {
		xCoordinates = new int[len];
		// The x coordinate equals the sample index. The transform converts it to pixels.
		for (int i = 0; i < len; i++) xCoordinates[i] = i;
	}

}
