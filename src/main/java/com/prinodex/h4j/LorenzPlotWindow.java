/*
 * Builds a Lorenz plot window with a LorenzBar toolbar on top and a LorenzPlot pane in the center.
 * The window also acts as the LorenzPlotSpecification that both of them receive, so the type,
 * scale, colors and fonts they read come from here. Type, scale and colors are loaded once from
 * the current patient's "h.Scatter" section. The bar is then given the pane, and the window is
 * marked ready. The three color getters return black instead of the stored color whenever H4JFrame
 * reports black-and-white mode.
 */
package com.prinodex.h4j;

import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

public class LorenzPlotWindow extends Mdi implements LorenzPlotSpecification {

	/**
	 * Holds the open window; Mdi.setGlobal assigns it on construction and sets it to null on
	 * close.
	 */
	static LorenzPlotWindow t;

	final static String Prefix = "Bar.Lor.";
	static Color _text, _axis, _plot;
	int _type, _scale;

	private LorenzBar _bar;

	LorenzBar bar() { return _bar; }
	
	private LorenzPlot _pane;
	LorenzPlot pane() {
		return _pane;
	}
	
	protected Br barx() {
		return _bar;
	}
	
	protected Graph panex() {
		return _pane;
	}
	
	@Override
	public Color getAxisColor() {
		return( H4JFrame.isBW() ?  Color.black :  _axis);
	}

	@Override
	public Color getPlotColor() {
		return( H4JFrame.isBW() ?  Color.black :  _plot);
	}

	@Override
	public Color getTextColor() {
		return( H4JFrame.isBW() ?  Color.black :  _text);
	}

	@Override
	public int getScale() {
		return(_scale);
	}

	@Override
	public int getTypeInt() {
		return(_type);
	}

	@Override
	public void setScale(int v) {
		_scale = v;
	}

	@Override
	public void setType(int v) {
		_type = v;
	}

	LorenzPlotWindow(Patient p) {
		super(p);

		// Settings are loaded before the bar and plot are created, because both receive this
		// window as their specification.
		instanceInit();
		_bar = new LorenzBar(this, this);
		_pane = new LorenzPlot(this, p, this);
		_bar.setPane(_pane);
		add(_bar, BorderLayout.NORTH);
		add(_pane, BorderLayout.CENTER);
		setReady();
	}
	
	private void instanceInit() {
		 Sect s = ApplicationModelWithPatient.model().getCurrentPatient().getSection("h.Scatter");
		 // S.range gets 0 and the last index of the "Scatter.Type" text list as limits for the
		 // stored type; the scale below is handled the same way with "Scatter.Scale".
		 _type = S.range(0, Symbol.ensureSymbol("Scatter.Type").getTextList().size() - 1, s.intValue("type"));
		 _scale = S.range(0, Symbol.ensureSymbol("Scatter.Scale").getTextList().size() - 1, s.intValue("scale"));
		 _text= s.color("colorText");
		 _axis = s.color("colorAxis");
		 _plot = s.color("colorPlot");
	}

	static void init(Patient patient) {
	}

	/**
	 * Scale indexes 0 to 4 map to 5000, 4000, 3000, 2000 and 1000, so _scale 3 gives 2000; any
	 * other index keeps the 5000 default.
	 */
	@Override
	public int getScale2ms() {
		 int Result = 5000;

		 switch (_scale) {
		 case 0:
				Result = 5000;
				break;
		 case 1:
				Result = 4000;
				break;
		 case 2:
				Result = 3000;
				break;
		 case 3:
				Result = 2000;
				break;
		 case 4:
				Result = 1000;
				break;
		 }

		return( Result);
	}

	@Override
	public String getSelectedItemTitle() {
		// The title is the entry currently selected in the bar's type selector, cast to String.
		String title = (String) _bar.getType().getSelectedItem();
		return( title);
	}
	
	@Override
	public void setMatches(int count) {
		_bar.setMatches(count);
	}

	@Override
	public Color getBackgroundColor() {
		Color backgroundColor= ApplicationModelWithPatient.model().getCurrentPatient().cBack();
		return( backgroundColor);
	}

	@Override
	public Font getAxisFont() {
		return( E.Font10);
	}

	@Override
	public Font getTextFont() {
		return( E.FontSideLg);
	}
}
