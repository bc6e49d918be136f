/*
 * Turns the plot name of a command into a plot object. create looks the name up in PlotType and
 * builds the matching subclass, which reports its kind through getPlotType for dump; position and
 * properties are passed through to CmdObjectBase.
 */
package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the plots that a text command embeds as "plot:name?props", for example
 * "&lt;plot:lorenz?type=normal&gt;".
 */
public abstract class CmdPlot extends CmdObjectBase
{
    static Logger logger = Logger.getLogger(CmdPlot.class.getName());

    /**
     * The plot kinds; the name after "plot:" selects one, case ignored.
     */
    public enum PlotType
    {
	Lorenz;

	/**
	 * An unknown name throws IllegalArgumentException, as CmdObjectBase.Types does.
	 */
	static PlotType findType(String name)
	{
	    for (PlotType t : values()) {
		if (name.trim().equalsIgnoreCase(t.name())) {
		    return t;
		}
	    }
	    // There is no fallback: a misspelt name such as "lorentz" fails here instead of giving
	    // some other plot.
	    throw new IllegalArgumentException("Name '" + name + "' is not a known plot type");
	}
    }

    public CmdPlot(short x, short y, Properties props)
    {
	super(x, y, props);
    }

    /**
     * Builds the plot named by value at (x, y).
     */
    public static CmdPlot create(short x, short y, String value, Properties props)
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'create'");}
	// findType has already thrown for unknown names, so only a known constant reaches the switch.
	switch (PlotType.findType(value)) {
	case Lorenz:
	    return new CmdLorenzPlot(x, y, props);
	}
	// Reached only if a PlotType constant has no case above.
	throw new IllegalArgumentException("Internal Error:  unreachable location reached");
    }

    public abstract PlotType getPlotType();

    @Override
    void dump(C0 c0)
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'dump'");}
	// Debug output of kind, position and properties only; nothing is drawn.
	S.debug(this + " plot " + getPlotType() + " at " + _x + ", " + _y + " " + props);
    }
}
