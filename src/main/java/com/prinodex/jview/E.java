/*
 * Static helpers that convert between command file units and PDF points, and flip y between a
 * top-down axis and the PDF's bottom-up one.
 */
package com.prinodex.jview;

/**
 * Coordinate conversions between the command file and the PDF page.
 * <p>
 * The command file measures in tenths of a point (CmdText.PX) from the top left corner of the
 * page; the PDF measures in points from the bottom left corner.
 */
class E
{
    /**
     * A command file length in PDF points: 1234 gives 123.4.
     */
    static float cmdCoordsToPDFCoords(double v)
    {
        return (float) (v * CmdText.PX);
    }

    /**
     * A PDF length in command file units: 123.4 gives 1234.
     */
    static float pdfCoordsToCmdCoords(double v)
    {
        return (float) (v / CmdText.PX);
    }

    /**
     * Turns a distance from the top of the page (in points) into a PDF y, which grows upward from
     * the bottom: on the 762 point high page, 756 gives 6.
     */
    static float yPos(double y)
    {
        // Reads the page height of the open document, so it works only once JViewMain._doc is set
        // and always follows its current page size.
        return (float) (JViewMain._doc.getPageSize().getHeight() - y);
    }
}
