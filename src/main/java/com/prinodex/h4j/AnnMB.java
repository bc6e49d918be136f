/*
 * Builds, from the Marker sections of the device ini, the shapes, labels and colours used to draw
 * pacemaker marker codes, and answers lookups by code. set must run first: it replaces the whole
 * static list and the shape extremes, and it scales point units by the share.ini values. search
 * then finds the drawing of a code, and yMax and yMin give the room that the tallest and deepest
 * shapes need around the line.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.data.AnnDev;
import com.prinodex.share.Parse;
import com.prinodex.share.Sect;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawing of one pacemaker marker code on the annotation line: its label, colour and shape.
 * The device ini describes each code in a section "Marker":
 * <pre>
 * [Marker]
 * Code = 3          marker byte
 * Label = AS        text drawn at the marker
 * Chamber = Atrial  Atrial, Vent or anything else (no chamber); picks the colour of share.ini
 * Pos = 1           1: shape and label above the line, 0: below
 * X = 0 0 2 2       shape points, in units of share.ini MsX milliseconds after the marker
 * Y = 0 4 4 0       shape points, in units of share.ini ScaleY pixels above the line
 * </pre>
 */
final class AnnMB {
    /**
     * Replaced as a whole by set. Until set has run it is empty, so search answers every code with
     * its number.
     */
    private static AnnMB[] _all = new AnnMB[0];
    /**
     * Both start at 0 in set and only grow, so each is 0 or more. _yMin holds the depth below the
     * line as a positive number.
     */
    private static int _yMax, _yMin;

    final int _code;
    final String _label;
    final Color _color;
    final boolean _pos;
    /** Milliseconds after the marker. */
    final int[] _x;
    /** Pixels above the line, negative below. */
    final int[] _y;

    private AnnMB(int code, String label, Color color, boolean pos, int[] x, int[] y) {
        _code = code;
        _label = label;
        _color = color;
        _pos = pos;
        _x = x;
        _y = y;
    }

    /** Reads the markers of the device and the scales and colours of its share.ini. */
    static void set(AnnDev dev, AnnShr shr) {
        List<AnnMB> list = new ArrayList<AnnMB>();
        _yMax = _yMin = 0;
        for (int i = 0; i < dev.getSectionCount(); i++) {
            Sect s = dev.getSection(i);
            if (!s.getName().equalsIgnoreCase("Marker"))
                continue;
            String chamber = s.fieldValue("Chamber", Sect.EFieldReturnBehavior.Fake);
            // Chamber is compared with case ignored, and any other value takes the no-chamber
            // colour.
            Color color = chamber.equalsIgnoreCase("Atrial") ? shr._cAtrial
                : chamber.equalsIgnoreCase("Vent") ? shr._cVent : shr._cNone;
            Parse px = new Parse(s.fieldValue("X", Sect.EFieldReturnBehavior.Fake), " \t,");
            Parse py = new Parse(s.fieldValue("Y", Sect.EFieldReturnBehavior.Fake), " \t,");
            // Extra points in the longer of X and Y are ignored. With share.ini MsX 4 and ScaleY
            // 3, X "0 0 2 2" and Y "0 4 4 0" give x 0 0 8 8 ms and y 0 12 12 0 pixels, which
            // raises _yMax to 12.
            int n = Math.min(px.cnt(), py.cnt());
            int[] x = new int[n], y = new int[n];
            for (int j = 0; j < n; j++) {
                x[j] = px.getInt(j) * shr._msX;
                y[j] = py.getInt(j) * shr._scaleY;
                _yMax = Math.max(_yMax, y[j]);
                // A point 6 pixels below the line (y -6) raises _yMin to 6.
                _yMin = Math.max(_yMin, -y[j]);
            }
            list.add(new AnnMB(s.intValue("Code", Sect.EFieldReturnBehavior.Fake),
                s.fieldValue("Label", Sect.EFieldReturnBehavior.Fake), color,
                s.booleanValue("Pos", Sect.EFieldReturnBehavior.Fake), x, y));
        }
        _all = list.toArray(new AnnMB[list.size()]);
    }

    /** The drawing of a marker code; a code the device does not describe shows its number. */
    static AnnMB search(int code) {
        // Linear scan; when codes are duplicated, the first Marker section wins.
        for (AnnMB mb : _all)
            if (mb._code == code)
                return mb;
        // Not stored in the list, so each call for an unknown code makes a new object: label above
        // the line and no shape points.
        return new AnnMB(code, String.valueOf(code), AnnShr.t._cNone, true, new int[0], new int[0]);
    }

    /** Height of the highest shape above the line. */
    static int yMax() {
        return _yMax;
    }

    /** Depth of the deepest shape below the line. */
    static int yMin() {
        return _yMin;
    }
}
