/*
 * Stand-in for the Format class of the com.braju.format printf library, which no registry serves:
 * C-style sprintf, handed on to java.util.Formatter. C length modifiers (h, l, L) are dropped,
 * %i / %u are read as %d, and a 0 flag with no width after it ("%0.2f") is dropped.
 */
package com.braju.format;

public class Format
{
    public static String sprintf(String format, Parameters parameters)
    {
        String javaFormat = format.replaceAll("(%[-+ 0#]*\\d*(?:\\.\\d+)?)[hlL]*([iu])", "$1d")
                                  .replaceAll("(%[-+ 0#]*\\d*(?:\\.\\d+)?)[hlL]+", "$1")
                                  .replaceAll("(%[-+ #]*)0+(?![0-9])", "$1");
        return String.format(javaFormat, parameters._values.toArray());
    }
}
