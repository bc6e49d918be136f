/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * MouseActionInitiator: the mouse button and keys that start one of the chart's mouse actions
 * (see ActionTable); two initiators are equal when button and keys are.
 */
package com.klg.jclass.chart3d;

public class MouseActionInitiator
{
    final int _button;
    final int _keys;

    /**
     * @param button the button mask (InputEvent.BUTTON1_MASK ..)
     * @param keys   the key masks held (InputEvent.CTRL_MASK, SHIFT_MASK), 0 for none
     */
    public MouseActionInitiator(int button, int keys)
    {
        _button = button;
        _keys = keys;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MouseActionInitiator
            && ((MouseActionInitiator) o)._button == _button && ((MouseActionInitiator) o)._keys == _keys;
    }

    @Override
    public int hashCode()
    {
        return _button * 31 + _keys;
    }
}
