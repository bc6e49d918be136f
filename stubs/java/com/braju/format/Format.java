/*
 * Stand-in for the Format class of the com.braju.format printf library, which no registry serves:
 * C-style sprintf, handed on to java.util.Formatter. C length modifiers (h, l, L) are dropped and
 * %i / %u are read as %d.
 */
package com.braju.format;

public class Format
{
    public static String sprintf(String format, Parameters parameters)
    {
        String javaFormat = format.replaceAll("(%[-+ 0#]*\\d*(?:\\.\\d+)?)[hlL]*([iu])", "$1d")
                                  .replaceAll("(%[-+ 0#]*\\d*(?:\\.\\d+)?)[hlL]+", "$1");
        return String.format(javaFormat, parameters._values.toArray());
    }
}
