/*
 * Two text-drawing operations, plain and centered, at double coordinates.
 */
package com.prinodex.h4j;

public interface IDrawer {
    void drawString(String str, double x, double y);
    void drawStringCentered(String str, double x, double y);
}
