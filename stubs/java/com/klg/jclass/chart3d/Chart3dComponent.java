/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * Chart3dComponent: the chart itself (the base of j2d.JCChart3dJava2d). A plain view, not a 3D
 * engine: it draws the grid data of its data view seen from above, one cell per grid point
 * (x across, y upward), filled with the colour of its contour zone, with mesh, contour lines,
 * axis value labels, titles and a legend of the zones. Holes are left unfilled. pick and map
 * find the cell drawn at a pixel. Dragging performs the actions of the action table: rotate
 * changes the view angles (kept in JCView3d, not drawn), zoom scales the plot.
 */
package com.klg.jclass.chart3d;

import com.klg.jclass.chart3d.data.JCEditable3dGridDataSource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Painting and picking share one geometry: plotRect (zoom applied, margins sized from axis labels,
 * titles and legend) and the cell arithmetic of cellX, cellY and cellAt, so pick finds the cell
 * paintComponent drew at a pixel; a drag acts only after setAllowUserChanges(true) and a press,
 * and a rotate drag changes the stored angles without calling repaint.
 */
@SuppressWarnings("serial")
public class Chart3dComponent extends JComponent
{
    private static final int GAP = 4;
    private static final int SWATCH = 12;

    private final JCChart3dArea _area = new JCChart3dArea();
    private final List<Chart3dDataView> _views = new ArrayList<Chart3dDataView>();
    private final JCChart3dLegend _legend = new JCChart3dLegend();
    private final ActionTable _actionTable = new ActionTable();
    private boolean _allowUserChanges;
    private double _zoom = 1.0;
    private Point _dragFrom;

    public Chart3dComponent()
    {
        _views.add(new Chart3dDataView(this));
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { _dragFrom = e.getPoint(); }
            @Override public void mouseDragged(MouseEvent e) { drag(e); }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public JCChart3dArea getChart3dArea()
    {
        return _area;
    }

    public Chart3dDataView getDataView(int index)
    {
        return _views.get(index);
    }

    public JCChart3dLegend getLegend()
    {
        return _legend;
    }

    public ActionTable getActionTable()
    {
        return _actionTable;
    }

    /** Whether the mouse actions may change the view. */
    public void setAllowUserChanges(boolean allow)
    {
        _allowUserChanges = allow;
    }

    /** Changes made while batched show together: the end of a batch redraws the chart. */
    public void setBatched(boolean batched)
    {
        if (!batched) repaint();
    }

    /** Redraws the chart from its current data and settings. */
    public void update()
    {
        repaint();
    }

    /** @return the grid point drawn at p in the view, null where there is none */
    public JCData3dIndex pick(Point p, Chart3dDataView view)
    {
        int[] ij = cellAt(view, p.x, p.y);
        return ij == null ? null : new JCData3dGridIndex(ij[1]);
    }

    private void drag(MouseEvent e)
    {
        if (!_allowUserChanges || _dragFrom == null) return;
        int mods = e.getModifiers();
        ActionTable.Action action = _actionTable.get(new MouseActionInitiator(
            mods & (InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK),
            mods & (InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK)));
        int dx = e.getX() - _dragFrom.x;
        int dy = e.getY() - _dragFrom.y;
        _dragFrom = e.getPoint();
        if (action == ActionTable.Action.ROTATE) {
            _area._view3d._xRotation += dy / 2.0;
            _area._view3d._yRotation += dx / 2.0;
        } else if (action == ActionTable.Action.ZOOM) {
            _zoom = Math.max(0.2, Math.min(5.0, _zoom * Math.exp(-dy / 100.0)));
            repaint();
        }
    }

    // ---------------------------------------------------------------- layout

    private Font font(Font f)
    {
        if (f != null) return f;
        return getFont() != null ? getFont() : new Font("Dialog", Font.PLAIN, 12);
    }

    private static boolean hasData(Chart3dDataView v)
    {
        JCEditable3dGridDataSource d = v._data;
        return d != null && d.getX().length > 0 && d.getY().length > 0;
    }

    private static boolean isHole(double z)
    {
        return z == JCEditable3dGridDataSource.HOLE || Double.isNaN(z);
    }

    private JCContourLevels levels(Chart3dDataView v)
    {
        return v._contour._levels != null ? v._contour._levels : _area._plotCube._floor._levels;
    }

    /** fractional grid index of value v along grid g: uniform spacing from g[0] to g[n-1] */
    private static double index(double[] g, double v)
    {
        if (g.length < 2 || g[g.length - 1] == g[0]) return 0;
        return (v - g[0]) * (g.length - 1) / (g[g.length - 1] - g[0]);
    }

    /** the value labels of axis a to draw along grid g */
    private static List<JCValueLabel> labels(JCAxis a, double[] g)
    {
        List<JCValueLabel> r = new ArrayList<JCValueLabel>();
        if (a._annotationMethod != JCAxis.VALUE_LABELS || g == null) return r;
        for (JCValueLabel l : a._valueLabels) {
            double i = l == null ? -1 : index(g, l._value);
            if (l != null && l._drawn && l._text != null && i >= -0.5 && i <= g.length - 0.5) r.add(l);
        }
        return r;
    }

    private int legendWidth(Chart3dDataView v)
    {
        JCContourLevels lv = levels(v);
        if (!_legend._visible || lv == null) return 0;
        FontMetrics fm = getFontMetrics(font(null));
        int w = getFontMetrics(font(_area._axes[2]._titleFont)).stringWidth(_area._axes[2]._title == null ? "" : _area._axes[2]._title);
        for (int k = 0; k <= lv._levels.length; k++) w = Math.max(w, SWATCH + GAP + fm.stringWidth(zoneText(lv, k)));
        return w + 2 * GAP;
    }

    /** the plot rectangle of the view, zoom applied */
    Rectangle plotRect(Chart3dDataView v)
    {
        JCAxis xa = _area._axes[0], ya = _area._axes[1];
        double[] gx = hasData(v) ? v._data.getX() : null;
        double[] gy = hasData(v) ? v._data.getY() : null;
        FontMetrics xf = getFontMetrics(font(xa._annoFont)), yf = getFontMetrics(font(ya._annoFont));
        int yLabelW = 0;
        for (JCValueLabel l : labels(ya, gy)) yLabelW = Math.max(yLabelW, yf.stringWidth(l._text));
        int left = GAP + (ya._title != null ? getFontMetrics(font(ya._titleFont)).getHeight() : 0) + yLabelW + GAP;
        int bottom = GAP + (xa._title != null ? getFontMetrics(font(xa._titleFont)).getHeight() : 0) + xf.getHeight() + GAP;
        int top = GAP + yf.getAscent() / 2;
        int right = GAP + legendWidth(v);
        int w = Math.max(1, getWidth() - left - right);
        int h = Math.max(1, getHeight() - top - bottom);
        int zw = (int) (w * _zoom), zh = (int) (h * _zoom);
        return new Rectangle(left + (w - zw) / 2, top + (h - zh) / 2, Math.max(1, zw), Math.max(1, zh));
    }

    /** @return {i, j} of the grid point whose cell holds pixel (px, py), null if none */
    int[] cellAt(Chart3dDataView v, int px, int py)
    {
        if (!hasData(v)) return null;
        Rectangle r = plotRect(v);
        int nx = v._data.getX().length, ny = v._data.getY().length;
        if (px < r.x || px >= r.x + r.width || py < r.y || py >= r.y + r.height) return null;
        int i = (int) ((long) (px - r.x) * nx / r.width);
        int j = (int) ((long) (r.y + r.height - 1 - py) * ny / r.height);
        return new int[] { Math.min(i, nx - 1), Math.min(j, ny - 1) };
    }

    private static int cellX(Rectangle r, int i, int n)
    {
        return r.x + (int) ((long) i * r.width / n);
    }

    private static int cellY(Rectangle r, int j, int n)
    {
        return r.y + r.height - (int) ((long) j * r.height / n);
    }

    private static int labelX(Rectangle r, double[] g, double value)
    {
        return r.x + (int) ((index(g, value) + 0.5) * r.width / g.length);
    }

    private static int labelY(Rectangle r, double[] g, double value)
    {
        return r.y + r.height - (int) ((index(g, value) + 0.5) * r.height / g.length);
    }

    private static Color zoneColor(int k, int zones)
    {
        // blue for the lowest zone to red for the highest
        return Color.getHSBColor((float) (0.67 * (1.0 - (double) k / Math.max(1, zones - 1))), 0.55f, 1.0f);
    }

    private static String zoneText(JCContourLevels lv, int k)
    {
        String f = "%." + Math.max(0, lv.getNFrac()) + "f";
        double[] l = lv._levels;
        if (l.length == 0) return "";
        if (k == 0) return "< " + String.format(f, l[0]);
        if (k == l.length) return ">= " + String.format(f, l[l.length - 1]);
        return String.format(f, l[k - 1]) + " .. " + String.format(f, l[k]);
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void paintComponent(Graphics g0)
    {
        Graphics2D g = (Graphics2D) g0.create();
        try {
            if (isOpaque() && getBackground() != null) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            for (Chart3dDataView v : _views) draw(g, v);
        } finally {
            g.dispose();
        }
    }

    private void draw(Graphics2D g, Chart3dDataView v)
    {
        Rectangle r = plotRect(v);
        JCPlotCube pc = _area._plotCube;
        Color fore = getForeground() != null ? getForeground() : Color.black;
        Color text = _area._foreground != null ? _area._foreground : fore;
        Stroke stroke = g.getStroke();
        g.setColor(pc._background);
        g.fill(r);

        double[] gx = hasData(v) ? v._data.getX() : null;
        double[] gy = hasData(v) ? v._data.getY() : null;
        JCAxis xa = _area._axes[0], ya = _area._axes[1];
        List<JCValueLabel> xl = labels(xa, gx), yl = labels(ya, gy);

        // grid lines at the labels, behind the data
        if (xa._gridLines._planeMask != 0) {
            g.setColor(xa._gridLines._lineStyle._color);
            g.setStroke(new BasicStroke(xa._gridLines._lineStyle._width));
            for (JCValueLabel l : xl) g.drawLine(labelX(r, gx, l._value), r.y, labelX(r, gx, l._value), r.y + r.height);
        }
        if (ya._gridLines._planeMask != 0) {
            g.setColor(ya._gridLines._lineStyle._color);
            g.setStroke(new BasicStroke(ya._gridLines._lineStyle._width));
            for (JCValueLabel l : yl) g.drawLine(r.x, labelY(r, gy, l._value), r.x + r.width, labelY(r, gy, l._value));
        }
        g.setStroke(stroke);

        if (gx != null) drawCells(g, v, r, pc, fore);

        g.setColor(pc._foreground);
        g.draw(r);

        // value labels and titles
        g.setColor(text);
        FontMetrics fm = g.getFontMetrics(font(xa._annoFont));
        g.setFont(font(xa._annoFont));
        for (JCValueLabel l : xl)
            g.drawString(l._text, labelX(r, gx, l._value) - fm.stringWidth(l._text) / 2, r.y + r.height + GAP + fm.getAscent());
        int below = r.y + r.height + GAP + fm.getHeight();
        fm = g.getFontMetrics(font(ya._annoFont));
        g.setFont(font(ya._annoFont));
        for (JCValueLabel l : yl)
            g.drawString(l._text, r.x - GAP - fm.stringWidth(l._text), labelY(r, gy, l._value) + fm.getAscent() / 2);
        if (xa._title != null) {
            g.setFont(font(xa._titleFont));
            fm = g.getFontMetrics();
            g.drawString(xa._title, r.x + (r.width - fm.stringWidth(xa._title)) / 2, below + fm.getAscent());
        }
        if (ya._title != null) {
            g.setFont(font(ya._titleFont));
            fm = g.getFontMetrics();
            AffineTransform t = g.getTransform();
            g.translate(GAP + fm.getAscent(), r.y + (r.height + fm.stringWidth(ya._title)) / 2);
            g.rotate(-Math.PI / 2);
            g.drawString(ya._title, 0, 0);
            g.setTransform(t);
        }
        drawLegend(g, v, text);
    }

    private void drawCells(Graphics2D g, Chart3dDataView v, Rectangle r, JCPlotCube pc, Color fore)
    {
        double[][] z = v._data.getZ();
        int nx = v._data.getX().length, ny = v._data.getY().length;
        JCContourLevels lv = levels(v);
        boolean zoned = lv != null && (v._contour._zoned || pc._floor._zoned);
        boolean contoured = lv != null && (v._contour._contoured || pc._floor._contoured);
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (isHole(z[i][j])) continue;
                int x0 = cellX(r, i, nx), x1 = cellX(r, i + 1, nx);
                int y0 = cellY(r, j + 1, ny), y1 = cellY(r, j, ny);
                if (zoned) {
                    g.setColor(zoneColor(lv.zone(z[i][j]), lv._levels.length + 1));
                    g.fillRect(x0, y0, x1 - x0, y1 - y0);
                }
                if (v._elevation._meshed) {
                    g.setColor(pc._foreground);
                    g.drawRect(x0, y0, x1 - x0, y1 - y0);
                }
            }
        }
        if (!contoured) return;
        // contour lines: the cell edges between neighbours of different zones
        Stroke stroke = g.getStroke();
        g.setStroke(new BasicStroke(2));
        g.setColor(fore);
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (isHole(z[i][j])) continue;
                int k = lv.zone(z[i][j]);
                if (i + 1 < nx && !isHole(z[i + 1][j]) && lv.zone(z[i + 1][j]) != k)
                    g.drawLine(cellX(r, i + 1, nx), cellY(r, j + 1, ny), cellX(r, i + 1, nx), cellY(r, j, ny));
                if (j + 1 < ny && !isHole(z[i][j + 1]) && lv.zone(z[i][j + 1]) != k)
                    g.drawLine(cellX(r, i, nx), cellY(r, j + 1, ny), cellX(r, i + 1, nx), cellY(r, j + 1, ny));
            }
        }
        g.setStroke(stroke);
    }

    private void drawLegend(Graphics2D g, Chart3dDataView v, Color text)
    {
        int w = legendWidth(v);
        if (w == 0) return;
        JCContourLevels lv = levels(v);
        JCAxis za = _area._axes[2];
        int x = getWidth() - w + GAP;
        int y = GAP;
        if (za._title != null) {
            g.setFont(font(za._titleFont));
            g.setColor(text);
            y += g.getFontMetrics().getAscent();
            g.drawString(za._title, x, y);
            y += GAP;
        }
        g.setFont(font(null));
        FontMetrics fm = g.getFontMetrics();
        int zones = lv._levels.length + 1;
        // highest zone on top
        for (int k = zones - 1; k >= 0; k--) {
            g.setColor(zoneColor(k, zones));
            g.fillRect(x, y, SWATCH, SWATCH);
            g.setColor(text);
            g.drawRect(x, y, SWATCH, SWATCH);
            g.drawString(zoneText(lv, k), x + SWATCH + GAP, y + SWATCH);
            y += Math.max(SWATCH, fm.getHeight()) + 2;
        }
    }
}
