/*
 * Turns a textual object specification into an image, plot or text command, and gives those
 * commands a position plus a Properties bag read by typed getters. parse splits the specification
 * into a type, a value and an optional property string. It resolves the type through the Types
 * enum and hands the value and properties to the matching command's constructor or factory. Each
 * getter reads one key from props and falls back to its default when the key is absent or does not
 * parse.
 */
package com.prinodex.jview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class
CmdObjectBase
    extends
    Cmd
{
    static Logger logger = Logger.getLogger(CmdObjectBase.class.getName());

    protected short _x;
    protected short _y;
    protected Properties props   = new Properties();


    /**
     * Type names match case-insensitively, either by constant name or by any listed alternate, so
     * IMAGE accepts both "image" and "img".
     */
    enum Types 
    {
	IMAGE("img"),
	PLOT,
	TEXT;

	static Logger logger = Logger.getLogger(Types.class.getName());

	List<String> alternates;
	Types(String...alternate)
	{
	    if (alternate.length > 0) {
		alternates = Arrays.asList(alternate);
	    }
	    else alternates = Collections.emptyList();
	}

	static Types findType(String name)
	{
	    for(Types t : values()) {
		if(name.equalsIgnoreCase(t.name())) {
		    return t;
		}
		for(String alt : t.alternates ) {
		    if (name.equalsIgnoreCase(alt)) {
			return t;
		    }
		}
	    }
	    throw new IllegalArgumentException("Name '" + name + "' is not a known type");
	}
    }
    
    /**
     * Joins the lower-case constant names with '|', giving "image|plot|text"; alternates such as
     * "img" are not included.
     */
    static String getTypesRegexp()
    {
	StringBuffer b = new StringBuffer();
	boolean first=true;
	for(Types t : Types.values()) {
	    if (!first) b.append("|");
	    first = false;
	    b.append(t.name().toLowerCase());
	}
	return b.toString();
    }


    public CmdObjectBase()
    {
	
    }

    public CmdObjectBase(short x,short y,Properties props)
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'CmdObjectBase'");}
	_x=x;
	_y=y;
	// A null props keeps the empty default, so the getters never read from null.
	if ( null != props ) {
	    this.props=props;
	}
    }

    public static CmdObjectBase parse( JViewContext aCtx, short x, short y, String aSpecification )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'parse'");}
	int colon = aSpecification.indexOf(':');
	if (colon < 0) {
	    //
	    // Without a type prefix, a specification naming a .gif
	    // or .jpg file is an image.  Anything else is rejected.
	    //
	    Pattern p = Pattern.compile(".*\\.(jpg|gif)(\\?.*)?");
	    // The match is case-sensitive and the whole specification, query included, goes to
	    // CmdImage; "photo.JPG" or "photo.png" is rejected.
	    if( p.matcher(aSpecification).matches() ) {
		return new CmdImage( x, y, aSpecification );
	    }
	    throw new IllegalArgumentException("String '" + aSpecification + "' not formatted correctly");
	}
	// Only the first colon separates the type, so "image:c:/a.gif?foo=bar" gives type "image",
	// value "c:/a.gif" and properties foo=bar.
	String type = aSpecification.substring(0,colon);
	String value=null;
	Properties props=null;

	int qm = aSpecification.indexOf('?');
	if ( qm < 0 ) {
	    value = aSpecification.substring(colon+1);
	}
	else {
	    value=aSpecification.substring(colon+1,qm);
	    props=parseProperties(aSpecification.substring(qm+1));
	}

	Types eType = Types.findType(type);
	switch(eType) {
	case IMAGE:
	    return new CmdImage( x,y,value,props );
	case PLOT:
	    return CmdPlot.create( x,y,value,props );
	case TEXT:
	    return CmdTextFile.create( aCtx, x,y,value,props );
	}
	throw new IllegalArgumentException("Internal Error:  unreachable location reached");
    }

    protected float getYLocation( float defaultValue )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'getYLocation'");}
	String value = props.getProperty("y");
	if( value != null ) {
	    try {
		float retval = Float.parseFloat(value);
		return retval;
	    }
	    catch(NumberFormatException e) {
		System.out.println("Error parsing scale " + value);
	    }
	}
	return defaultValue;
    }

    protected float getXLocation( float defaultValue )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'getXLocation'");}
	String value = props.getProperty("x");
	if( value != null ) {
	    try {
		float retval = Float.parseFloat(value);
		return retval;
	    }
	    catch(NumberFormatException e) {
		System.out.println("Error parsing scale " + value);
	    }
	}
	return defaultValue;
    }

    /**
     * "scale" takes precedence; otherwise "dpi" becomes 72/dpi, e.g. dpi=300 gives 0.24. A value
     * that fails to parse falls through to the next source and finally to 1.
     */
    protected float getImageScale()
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'getImageScale'");}
	String value = props.getProperty("scale");
	if( value != null ) {
	    try {
		float scale = Float.parseFloat(value);
		return scale;
	    }
	    catch(NumberFormatException e) {
		System.out.println("Error parsing scale " + value);
	    }
	}
	value = props.getProperty("dpi");
	if ( value != null ) {
	    try {
		int dpi = Integer.parseInt(value);
		// The division is in float, so dpi=0 yields Infinity rather than an exception.
		return 72.0f/dpi;
	    }
	    catch(NumberFormatException e) {
		System.out.println("Error parsing scale " + value);
	    }
	}
	return 1.0f;
    }

    protected float getFloatProperty( String propertyName, float defaultValue )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'getFloatProperty'");}
	String value = props.getProperty(propertyName);
	if( value != null ) {
	    try {
		float scale = Float.parseFloat(value);
		return scale;
	    }
	    catch(NumberFormatException e) {
		System.out.println("Error parsing scale " + value);
	    }
	}
	return defaultValue;
    }

    protected int getIntProperty( String propertyName, int defaultValue )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'getIntProperty'");}
	String value = props.getProperty(propertyName);
	if( value != null ) {
	    try {
		int scale = Integer.parseInt(value);
		return scale;
	    }
	    catch(NumberFormatException e) {
		System.out.println("Error parsing scale " + value);
	    }
	}
	return defaultValue;
    }

    protected String getStringProperty( String propertyName, String defaultValue )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'getStringProperty'");}
	String value = props.getProperty(propertyName);
	if( value != null ) {
	    return value;
	}
	return defaultValue;
    }

    /**
     * Pairs are separated by '&' or ','. Keys are trimmed and lower-cased, and surrounding double
     * quotes are stripped from values, so Width = "190mm" stores width=190mm. A piece without '='
     * is reported and skipped.
     */
    protected static Properties parseProperties( String string )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'parseProperties'");}
	Properties props = new Properties();
	String [] strings = string.split("&|,");
	for( String s : strings ) {
	    String [] pair = s.split("\\s*=\\s*");
	    if( pair.length > 1 ) {
		String key = pair[0].toLowerCase().trim();
		// Only the text between the first and second '=' is kept, so a=b=c stores a=b.
		String value = pair[1];
		if( value.startsWith("\"") && value.endsWith("\"") ) {
		    value = value.substring(1,value.length()-1);
		}
		props.put(key,value);
	    }
	    else {
		System.out.println("Error in image property specification");
	    }

	}

	return props;
    }
}
