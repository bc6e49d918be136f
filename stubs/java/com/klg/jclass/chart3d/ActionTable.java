/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * ActionTable: which mouse action a drag with a given button and keys performs on the chart.
 */
package com.klg.jclass.chart3d;

import java.awt.event.InputEvent;
import java.util.HashMap;
import java.util.Map;

public class ActionTable
{
    /** What a drag does to the chart. */
    enum Action { ROTATE, ZOOM }

    private final Map<MouseActionInitiator, Action> _actions = new HashMap<MouseActionInitiator, Action>();

    /** Ctrl + left drag rotates the view, right drag zooms it. */
    public void addAllDefaultActions()
    {
        _actions.put(new MouseActionInitiator(InputEvent.BUTTON1_MASK, InputEvent.CTRL_MASK), Action.ROTATE);
        _actions.put(new MouseActionInitiator(InputEvent.BUTTON3_MASK, 0), Action.ZOOM);
    }

    public void removeMouseAction(MouseActionInitiator initiator)
    {
        _actions.remove(initiator);
    }

    Action get(MouseActionInitiator initiator)
    {
        return _actions.get(initiator);
    }
}
