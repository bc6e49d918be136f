/*
 * Stand-in for the Parameters class of the com.braju.format printf library, which no registry
 * serves: the argument list of Format.sprintf, with the one member the project calls.
 */
package com.braju.format;

import java.util.ArrayList;
import java.util.List;

public class Parameters
{
    final List<Object> _values = new ArrayList<Object>();

    public Parameters add(Object value)
    {
        _values.add(value);
        return this;
    }
}
