/*
 * Shows a list of JavaBean rows in a Swing JTable and lets the user sort, hide, edit and delete
 * them, with each column reading and writing one bean property by reflection. Columns are either
 * passed in or built from the row class's BeanInfo, and each takes its header text and help text
 * from an ISymbol. The rows list, the columnMap keyed by model index and the LocalColumnModel
 * holding view order are shared by NMTable, its inner Model and the header mouse handlers. Every
 * change to rows or columns goes through Model's fire methods to the JTable. Left header clicks
 * sort the list in place, right clicks open a column-visibility menu, and the delete column
 * removes rows through the cell-editing path.
 */
package com.prinodex.ui;

import com.prinodex.share.IntegerFormat;
import com.prinodex.share.LongFormat;
import com.prinodex.share.MDate;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.SymbolName;
import com.prinodex.share.symbol.SymbolOfField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class NMTable<T> extends JPanel implements Iterable<T>, PersistantUI, NMObserver {

	/**
	 * View-order column model, passed to both the JTable and its header; view indices from mouse
	 * events index into it.
	 */
	LocalColumnModel columns = new LocalColumnModel();
	/**
	 * Model index to column; Model answers every JTable query through this map, so a column
	 * missing from it cannot be shown.
	 */
	Map<Integer, Column<T>> columnMap = new HashMap<Integer, Column<T>>();
	boolean isEditable = true;
	boolean isDeletableRows = true;
	
	/**
	 * Row order here is display order: there is no row sorter, so JTable view row i is
	 * rows.get(i). Model.sort replaces this list with a new one.
	 */
	List<T> rows = new ArrayList<T>();
	private Model tableModel;
	private Class<T> rowClass;
	BeanInfo info;
	JTable table;
	private static ImageIcon upIcon;
	private static ImageIcon downIcon;
	/**
	 * View index of the column whose header shows the sort arrow; 1 is the first column after the
	 * delete column, which the constructor adds first.
	 */
	int sortColumn = 1;
	boolean allowColumnHiding = true;
	boolean allowSorting = true;
	
	static {
		// Arrow icons for the sort header, loaded once per class from resources next to this
		// class.
		URL upImageURL = NMTable.class.getResource("UpIcon.gif");
		URL downImageURL = NMTable.class.getResource("DownIcon.gif");
		upIcon = new ImageIcon(upImageURL);
		downIcon = new ImageIcon(downImageURL);
	}
	
	public static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static DateFormat fullFormat = DateFormat.getDateInstance(DateFormat.LONG);
	public static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	static {
		// Switches the shared time format to a 24-hour pattern when MTimeUtils.is24() reports it;
		// the renderers built in setupRenderers take whichever format is set here.
		if (MTimeUtils.is24()) {
			timeFormat = new SimpleDateFormat("HH:mm");
		}
	}
	
	/**
	 * Sentinel compared by identity: ButtonEditor returns it as the edited value and
	 * DeleteColumn.setValue removes the row only when it receives this exact object.
	 */
	private static final Object RemoveKey = new Object();

	static ImageIcon deleteIcon = new ImageIcon(NMTable.class.getResource("jlfgr/Remove24.gif"));

	private DeleteColumn deleteColumn;
	
	/**
	 * Common setup for both public constructors, which add the columns afterwards. The delete
	 * column is added before the JTable exists, so it gets model index 0 and no header Renderer.
	 */
	private NMTable(Class<T> rowClass) {
		setLayout(new BorderLayout());
		this.rowClass = rowClass;
		tableModel = new Model();
		try {
			info = Introspector.getBeanInfo(rowClass);
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
		deleteColumn = new DeleteColumn(Symbol.Text_Delete);
		add(deleteColumn);
		// JTable bound to this panel's own model and column model; because the column model is
		// supplied, the JTable does not create columns from the model.
		table = new JTable(tableModel,columns) {

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				TableCellRenderer renderer = super.getCellRenderer(row, column);
				// JTable looks up a default renderer by class, then by superclass; a primitive
				// type such as boolean.class has no superclass, so a type missing from
				// setupRenderers ends here with an exception naming the type.
				if (null == renderer) {
					Class<?> type = getColumnClass(column);
					throw new RuntimeException("Renderer for "
							+ type + " in " + row + ", "
							+ column + " = " + renderer);
				}
				return renderer;
			}

			@Override
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columns) {

					@Override
					public String getToolTipText(MouseEvent event) {
						// Tooltip for the header cell under the mouse, taken from that column's
						// symbol help text.
						int c = columnAtPoint(event.getPoint());
						Column<T> col = ((LocalColumnModel) table.getColumnModel()).get(c);
						String s = getColumnHelpText(col);
						return s;
					}
					
				};
			}

		};
		// A double left click on an enabled table sends the row object and view column to every
		// TableClickListener; clicks below the last row give rowAtPoint -1 and are ignored.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getComponent().isEnabled()) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						if (e.getClickCount() == 2) {
							Point p = e.getPoint();
							int iRow = table.rowAtPoint(p);
							if (iRow < 0) {
								return;
							}
							int iColumn = table.columnAtPoint(p);
							T row = NMTable.this.getRow(iRow);
							Column<T> col = ((LocalColumnModel)table.getColumnModel()).get(iColumn);
							// listeners is a field initializer, so it is already set although it
							// is declared further down.
							for (TableClickListener<T> l : listeners.getListeners(TableClickListener.class)) {
								l.rowActivated(row, col);
							}
						}
					}
				}
			}

		});
		table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		scrollPane = new JScrollPane(table);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		table.setFillsViewportHeight(true);
		add(scrollPane, BorderLayout.CENTER);
		// Header listeners and renderers need the table created above, so these two calls must
		// stay after it.
		initHeaderClickListener();
		setupRenderers(table);
	}

	public void setColumnsReorderable(boolean reorder) {
		table.getTableHeader().setReorderingAllowed(reorder);
	}

	/**
	 * Builds a popup with one checkbox per column except the delete column; ticking toggles
	 * visibility. A column counts as shown when its width is above 0.
	 */
	protected void handleColumnSelection(MouseEvent e) {
		if (!isAllowColumnHiding()) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		for (final Column<T> c : columns) {
			if (c instanceof DeleteColumn) {
				continue;
			}
			final Column<T> col = c;
			JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(c.getName());
			menuItem.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					col.setVisible(!col.isVisible());
				}
			});
			menuItem.setSelected(c.getWidth() > 0);
			menu.add(menuItem);
		}
		menu.show(e.getComponent(),e.getX(),e.getY());
	}

	/**
	 * Registers renderers and editors by column class; Model.getColumnClass picks among them via
	 * each column's property type.
	 */
	private void setupRenderers(JTable table) {
		table.setDefaultRenderer(Time.class, new FormatRenderer(timeFormat));
		table.setDefaultEditor(Time.class, new TimeCellEditor(timeFormat));
		// The date format is fetched once here, so later changes to MDate's format do not reach
		// this renderer.
		table.setDefaultRenderer(Date.class, new FormatRenderer(MDate.getDateFormat()));
		table.setDefaultEditor(Date.class, new DateCellEditor());
		table.setDefaultRenderer(Timestamp.class, new FormatRenderer(fullFormat));
		// The validating editor yields a java.util.Date; it is converted so setValue receives a
		// Timestamp matching the property type.
		table.setDefaultEditor(Timestamp.class, new ValidatingFormatCellEditor(fullFormat) {

			@Override
			public Object getCellEditorValue() {
				Date d = (Date) super.getCellEditorValue();
				return new Timestamp(d.getTime());
			}
			
		});
		FileFormat fileFormat = new FileFormat();
		table.setDefaultRenderer(Integer.class, new FormatRenderer(IntegerFormat.instance){{
			setHorizontalAlignment(RIGHT);
		}});
		table.setDefaultEditor(Integer.class, new ValidatingFormatCellEditor(IntegerFormat.instance));
		// Primitive int and long need their own entries because the lookup by class cannot fall
		// back to Number for them.
		table.setDefaultRenderer(Integer.TYPE, new FormatRenderer(IntegerFormat.instance){{
			setHorizontalAlignment(RIGHT);
		}});
		table.setDefaultEditor(Integer.TYPE, new ValidatingFormatCellEditor(IntegerFormat.instance));
		table.setDefaultRenderer(Long.TYPE, new FormatRenderer(LongFormat.instance){{
			setHorizontalAlignment(RIGHT);
		}});
		table.setDefaultEditor(Long.TYPE, new ValidatingFormatCellEditor(LongFormat.instance));
		table.setDefaultRenderer(File.class, new FormatRenderer(fileFormat));
		table.setDefaultEditor(File.class, new ValidatingFormatCellEditor(fileFormat));
	}

	public Model getTableModel() {
		return tableModel;
	}

	/**
	 * Renders a cell by formatting its value with a fixed Format; null shows as empty text instead
	 * of reaching the formatter.
	 */
	class FormatRenderer extends DefaultTableCellRenderer {
		private Format format;

		public FormatRenderer(Format fmt) {
			format = fmt;
			setFont(NMTable.this.getFont());
		}

		@Override
		protected void setValue(Object value) {
			if (null == value) {
				setText("");
			} else {
				setText(format.format(value));
			}
		}
	}

	
	/**
	 * With no columns given, every readable property becomes a column with no symbol prefix.
	 */
	public NMTable(Class<T> rowClass, Column<T>... columns) {
		this(rowClass);
		if (columns.length > 0) {
			add(columns);
		} else {
			addColumnsByIntrospection("",  (String[]) null);
		}
	}
	
	/**
	 * Columns are built for the named properties in the given order; symbol keys are symbolBase
	 * plus the symbol name, e.g. base "X_" and property "age" look up "X_age".
	 */
	public NMTable(Class<T> rowClass, String symbolBase, String... order) {
		this(rowClass);
		addColumnsByIntrospection(symbolBase, order);
	}

	private void addColumnsByIntrospection(String symbolBase,
			String... order) {
		// Without an order, properties come in BeanInfo order, skipping "class" and getters marked
		// NoColumn; with an order, each name must exist or findDescriptor throws, and NoColumn is
		// not checked.
		if (order == null || order.length <= 0) {
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method reader = pd.getReadMethod();
				if (reader != null) {
					String s = pd.getName();
					if (s.equals("class")) {
						continue;
					}
					if (reader.isAnnotationPresent(NoColumn.class)) {
						continue;
					}
					ISymbol sym = Symbol.getDefaultSymbols().findSymbol(symbolBase + getSymbolName(pd));
					configureColumn(pd, s, sym);
				}
			}
		} else {
			for (String s : order) {
				PropertyDescriptor pd = findDescriptor(s, info);
				ISymbol sym = Symbol.getDefaultSymbols().findSymbol(symbolBase + getSymbolName(pd));
				configureColumn(pd, s, sym);
			}
		}
	}

	/**
	 * Creates a column for one property; a DefaultFormat annotation on the getter supplies a
	 * Format class instantiated with its no-arg constructor. That single instance serves as both
	 * the renderer and the editor.
	 */
	private void configureColumn(PropertyDescriptor pd,
			String s, ISymbol sym) {
		Method m = pd.getReadMethod();
		Column<T> column = new Column<T>(s, sym);
		DefaultFormat fmt = m.getAnnotation(DefaultFormat.class);
		if (fmt != null) {
			try {
				Format formatter = (Format) fmt.value().newInstance();
				column.setCellRenderer(new FormatRenderer(formatter));
				column.setCellEditor(new ValidatingFormatCellEditor(formatter));
			} catch (Exception e) {
				throw new RuntimeException("Error configuring column " + s, e);
			}
		}
		add(column);
	}

	/**
	 * Symbol name precedence: an explicit SymbolName, then the field name from SymbolOfField, then
	 * the bean property name.
	 */
	private String getSymbolName(PropertyDescriptor pd) {
		Method m = pd.getReadMethod();
		SymbolName sname = m.getAnnotation(SymbolName.class);
		if (sname != null) {
			return sname.value();
		}
		SymbolOfField sField = m.getAnnotation(SymbolOfField.class);
		if (sField != null) {
			return sField.value().getFieldName();
		}
		return pd.getName();
	}

	public void add(Column<T>... columns) {
		for (Column<T> c : columns) {
			add(c);
		}
	}
	/**
	 * setRowClass must come before setDefaultWidth and before any value access, because both read
	 * the descriptor it resolves.
	 */
	public void add(Column<T> c) {
		columns.add(c);
		c.setRowClass(rowClass);
		// The model index is the first unused map key from the current map size on and is also the
		// map key. It replaces the index LocalColumnModel.add assigned.
		int i = columnMap.size();
		while (columnMap.containsKey(i)) {
			i++;
		}
		c.setModelIndex(i);
		c.setDefaultWidth(getFontMetrics(getFont()));
		// Header renderers are only attached once the table exists, which excludes the delete
		// column added during construction.
		if (null != table) {
			c.setHeaderRenderer(new Renderer(table.getTableHeader()));
		}
		columnMap.put(i , c);
		tableModel.fireMetadataChanged();
	}
	
	/**
	 * Removes the column from view and from the map; its model index key becomes free for a later
	 * add.
	 */
	public void remove(Column<T> c) {
		if (c == null) {
			throw new NullPointerException("Null Column");
		}
		columns.removeColumn(c);
		int i = c.getModelIndex();
		columnMap.remove(i);
		tableModel.fireMetadataChanged();
	}
	
	/**
	 * Observable rows get this table as observer so in-place changes repaint through update.
	 */
	public void add(T... rows) {
		for (T ro : rows) {
			this.rows.add(ro);
			if (ro instanceof NMObservable) {
				((NMObservable)ro).addObserver(this);
			}
		}
		tableModel.fireDataChanged();
	}
	
	/**
	 * Removes the first equal row, then signals a full data change.
	 */
	public void remove(T row) {
		this.rows.remove(row);
		tableModel.fireDataChanged();
	}

	/**
	 * Selection is cleared first, so no selected index points past the emptied list.
	 */
	public void removeAllRows() {
		setSelection(null);
		this.rows.clear();
		tableModel.fireDataChanged();
	}
	
	
	public void add(Iterable<T> rows) {
		for (T ro : rows) {
			this.rows.add(ro);
			if (ro instanceof NMObservable) {
				((NMObservable)ro).addObserver(this);
			}
		}
		tableModel.fireDataChanged();
	}

	/**
	 * Read-only view of the current list; after a sort replaces the list, a view taken earlier
	 * still shows the old order.
	 */
	public List<T> getRows() {
		return Collections.unmodifiableList(rows);
	}

	public T getRow(int i) {
		return rows.get(i);
	}
	
	
	public Iterator<T> iterator() {
		return Collections.unmodifiableCollection(rows).iterator();
	}

	/**
	 * A TableColumn bound to one bean property, resolved against the row class in setRowClass.
	 * Reads and writes go through the property's getter and setter.
	 */
	public static class Column<T> extends TableColumn {
		String property;
		private Class<?> type;
		private BeanInfo info;
		private PropertyDescriptor descriptor;
		protected ISymbol symbol;
		private int defaultWidth;
		
		/**
		 * A non-null type overrides the property's own type for renderer and editor lookup.
		 */
		public Column(String property, ISymbol symbol, Class<?> type) {
			this.property = property;
			this.type = type;
			this.symbol = symbol;
			setHeaderValue(symbol.getText());
			setIdentifier(property);
		}

		/**
		 * Hidden columns stay in the column model with zero width rather than being removed.
		 */
		public boolean isVisible() {
			return width > 0;
		}
		
		/**
		 * Width is the text of the DefaultColumnWidth annotation times its count, e.g. a 7-pixel
		 * text with count 8 gives 56. Without the annotation, or without a descriptor, it is ten
		 * widths of "M".
		 */
		public void setDefaultWidth(FontMetrics fontMetrics) {
			if (descriptor == null) {
				setDefaultWidth(fontMetrics.stringWidth("M")*10);
				return;
			}
			Method m = descriptor.getReadMethod();
			DefaultColumnWidth dcw = m.getAnnotation(DefaultColumnWidth.class);
			if (dcw != null) {
				defaultWidth = fontMetrics.stringWidth(dcw.text()) * dcw.count();
			} else {
				defaultWidth = fontMetrics.stringWidth("M")*10;
			}
		}
		
		
		public int getDefaultWidth() {
			return defaultWidth;
		}
		
		public void setDefaultWidth(int defaultWidth) {
			this.defaultWidth = defaultWidth;
		}
		
		public Column(String property, ISymbol symbol) {
			this(property, symbol, null);
		}

		/**
		 * An introspection failure clears info but leaves any earlier descriptor; a property
		 * absent from the class makes findDescriptor throw.
		 */
		public void setRowClass(Class<?> type) {
			try {
				info = Introspector.getBeanInfo(type);
				descriptor = findDescriptor(property, info);
			} catch (IntrospectionException e) {
				info = null;
			}
		}

		/**
		 * Any reflection failure, including an exception thrown by the getter, is rethrown
		 * unchecked.
		 */
		public Object getValue(T row) {
			Method m = descriptor.getReadMethod();
			try {
				return m.invoke(row);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void setValue(T row, Object value) {
			Method m = descriptor.getWriteMethod();
			try {
				m.invoke(row, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public String getName() {
			String name = symbol.getText();
			return name;
		}

		public Object getIdentifier() {
			return property;
		}

		/**
		 * Falls back to the descriptor's property type, so it needs setRowClass first unless a
		 * type was given.
		 */
		public Class<?> getType() {
			if (type != null)  {
				return type;
			}
			return descriptor.getPropertyType();
		}

		public boolean isEditable() {
			return descriptor.getWriteMethod() != null;
		}

		/**
		 * Pinning min, max and preferred width to the same value keeps the column at that width;
		 * zero for all three hides it.
		 */
		public void setVisible(boolean visible) {
			if (visible) {
				int width = getDefaultWidth();
				setMaxWidth(width);
				setMinWidth(width);
				setPreferredWidth(width);
			} else {
				setMaxWidth(0);
				setMinWidth(0);
				setPreferredWidth(0);
			}
		}
		
		@Override
		public String toString() {
			return super.toString() + "[" + property + "]";
		}

		/**
		 * Compares the property values as Comparable. A null first value always sorts first (-1),
		 * otherwise a null second value sorts last.
		 */
		@SuppressWarnings("unchecked")
		public Comparator<? super T> getComparator() {
			return new Comparator<T>() {
				public int compare(T o1, T o2) {
					Comparable v1 = (Comparable) getValue(o1);
					Comparable v2 = (Comparable) getValue(o2);
					if (v1 == null) {
						return -1;
					} else if (v2 == null) {
						return 1;
					}
					int rtn = v1.compareTo(v2);
					return rtn;
				}
			};
		}
	}

	/**
	 * TableModel backed by the outer rows list and columnMap; columns are looked up by model
	 * index, rows by list position.
	 */
	public class Model implements TableModel {
		Set<TableModelListener> listeners = new HashSet<TableModelListener>();

		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);
		}

		public T getRowData(int row) {
			return rows.get(row);
		}

		/**
		 * HEADER_ROW tells listeners the column structure changed.
		 */
		public void fireMetadataChanged() {
			fireListeners(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
		}

		/**
		 * Whole-table change with no row range, used after rows are added or removed.
		 */
		public void fireDataChanged() {
			fireListeners(new TableModelEvent(this));
		}
		
		/**
		 * Single-row update event, so the JTable repaints just that row.
		 */
		public void fireDataChanged(int row) {
			fireListeners(new TableModelEvent(this, row, row));
		}

		private void fireListeners(TableModelEvent te) {
			for (TableModelListener l : listeners) {
				l.tableChanged(te);
			}
		}

		/**
		 * Throws a NullPointerException for an index with no column in the map.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			return columnMap.get(columnIndex).getType();
		}

		public int getColumnCount() {
			return columnMap.size();
		}

		public String getColumnName(int columnIndex) {
			String name = columnMap.get(columnIndex).getName();
			return name;
		}

		public int getRowCount() {
			return rows.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Column<T> column = columnMap.get(columnIndex);
			return column.getValue(rows.get(rowIndex));
		}

		/**
		 * A cell is editable only if the whole table is editable and the column allows writes; the
		 * delete column always allows writes, so it too stops working when the table is not
		 * editable.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return isEditable() && columnMap.get(columnIndex).isEditable();
		}

		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		/**
		 * For the delete column, setValue may remove the row before this row event is fired.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			columnMap.get(columnIndex).setValue(rows.get(rowIndex), aValue);
			fireDataChanged(rowIndex);
		}

		/**
		 * Sorts a copy of the rows and replaces the list; no event is fired here, so handleSort
		 * repaints the table itself.
		 */
		public void sort(Column<T> column, boolean reverse) {
			T[] array = (T[]) rows.toArray();
			Comparator<? super T> comparator = column.getComparator();
			if (reverse) {
				comparator = ReverseComparator.create(comparator);
			}
			// Arrays.sort on objects is stable, so rows with equal values keep their previous
			// order, and an earlier sort acts as a tie-breaker.
			Arrays.sort(array, comparator);
			// keep the row list modifiable so rows can still be added or removed
			rows = new ArrayList<T>(Arrays.asList(array));
		}
		
	}
	
	/**
	 * Column model that hands back typed columns by view index and iterates them in view order.
	 */
	class LocalColumnModel extends DefaultTableColumnModel implements Iterable<Column<T>>  {
		public LocalColumnModel() {}

		@SuppressWarnings("unchecked")
		public Column<T> get(int index) {
			return (Column<T>) getColumn(index);
		}

		/**
		 * This provisional model index equals the view position; NMTable.add overwrites it with
		 * the map key.
		 */
		public void add(Column<T> c) {
			c.setModelIndex(size());
			addColumn(c);
		}

		public int size() {
			return getColumnCount();
		}

		public Iterator<Column<T>> iterator() {
			return new Iterator<Column<T>>() {
				int index = 0;

				public boolean hasNext() {
					return index < getColumnCount();
				}

				public Column<T> next() {
					return (Column<T>) getColumn(index++);
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

	}
	
	/**
	 * Linear search by property name; a missing name is an unchecked error rather than null.
	 */
	protected static PropertyDescriptor findDescriptor(String name,
			BeanInfo info) {
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			if (pd.getName().equals(name)) {
				return pd;
			}
		}
		throw new RuntimeException("No property named '" + name + "' in " + info);
	}
	
	/**
	 * Position of the named property in the BeanInfo array, or -1 when absent.
	 */
	protected static int findDescriptorIndex(String name, BeanInfo info) {
		int i = 0;
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			if (pd.getName().equals(name)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public void addTableModelListener(TableModelListener l) {
		tableModel.addTableModelListener(l);
	}
	
	public void removeTableModelListener(TableModelListener l) {
		tableModel.removeTableModelListener(l);
	}

	
	public boolean isEditable() {
		return isEditable;
	}


	/**
	 * The delete column is shown only while rows are both editable and deletable; the same rule is
	 * applied in setDeletableRows.
	 */
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
		deleteColumn.setVisible(isDeletableRows && isEditable);
	}
	
	public void setDeletableRows(boolean isDeleteable) {
		this.isDeletableRows = isDeleteable;
		deleteColumn.setVisible(isDeletableRows && isEditable);
	}


	/**
	 * Cell editor for the delete column. The checkbox given to the superclass is never returned as
	 * the editor component; this class returns the button or a blank label instead.
	 */
	static class ButtonEditor extends DefaultCellEditor {
		  protected JButton button;
		  protected JLabel blank = new JLabel();

		  private boolean isPushed;

		  public ButtonEditor(JButton newButton) {
		    super(new JCheckBox());
		    button = newButton;
		    button.setOpaque(true);
		    button.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        fireEditingStopped();
		      }
		    });
		  }
		  
		  public Component getTableCellEditorComponent(JTable table, Object value,
		      boolean isSelected, int row, int column) {
		    // The last model row gets a blank label instead of the button, so it cannot be deleted
		    // this way.
		    if (row == table.getModel().getRowCount() - 1) {
		      return blank;
		    }
		    if (isSelected) {
		      button.setForeground(table.getSelectionForeground());
		      button.setBackground(table.getSelectionBackground());
		    } else {
		      button.setForeground(table.getForeground());
		      button.setBackground(table.getBackground());
		    }
		    // Marks that editing began on a button cell. If the button is clicked,
		    // fireEditingStopped makes the JTable read RemoveKey; stopCellEditing from elsewhere
		    // clears the flag first, so the value is "" and no row is removed.
		    isPushed = true;
		    return button;
		  }
		  
		  public Object getCellEditorValue() {
		    if (isPushed) {
		      isPushed = false;
		      return RemoveKey;
		    }
		    return "";
		  }
		  
		  public boolean stopCellEditing() {
		    isPushed = false;
		    return super.stopCellEditing();
		  }

		  protected void fireEditingStopped() {
		    super.fireEditingStopped();
		  }
		}

	/**
	 * One shared button renders every delete cell; it is recoloured per call and returned, with a
	 * blank label for the last row, matching the editor.
	 */
	static class TableButton extends JButton implements TableCellRenderer {

		JLabel blank = new JLabel();

		public TableButton(ImageIcon icon) {
			super(icon);
		    setOpaque(true);
		 }
	
		public Component getTableCellRendererComponent(JTable table, Object value,
		      boolean isSelected, boolean hasFocus, int row, int column) {
		    if (row == table.getModel().getRowCount() - 1) {
		      return blank;
		    }
		    if (isSelected) {
		      setForeground(table.getSelectionForeground());
		      setBackground(table.getSelectionBackground());
		    } else {
		      setForeground(table.getForeground());
		      setBackground(UIManager.getColor("Button.background"));
		    }
		    return this;
		  }
	}

	/**
	 * Pseudo-column without a bean property that shows a delete button per row. Visibility is a
	 * flag read by the width getters instead of the pinned widths used by Column.
	 */
	public class DeleteColumn extends Column<T> {
		TableButton button;
		boolean isVisible = true;
		public DeleteColumn(ISymbol symbol) {
			super(null, symbol);
			setHeaderValue("");
			button = new TableButton(deleteIcon);
			button.setToolTipText(symbol.getHelpText());
		}
		
		/**
		 * Width getters return 0 while hidden and the icon width otherwise, which keeps the column
		 * exactly one icon wide.
		 */
		public int getWidth() {
			if (!isVisible) {
				return 0;
			}
			return super.getWidth();
		}
		
		public int getPreferredWidth() {
			if (!isVisible) {
				return 0;
			}
			return deleteIcon.getIconWidth();
		}
		
		public int getMaxWidth() {
			if (!isVisible) {
				return 0;
			}
			return deleteIcon.getIconWidth();
		}
		
		/**
		 * Empty on purpose: there is no property to resolve, and setting a null property would
		 * make findDescriptor throw.
		 */
		public void setRowClass(Class<?> type) {
		}
		
		public Object getIdentifier() {
			return "__delete__";
		}
		/**
		 * A new editor per edit, each sharing the same button.
		 */
		public TableCellEditor getCellEditor() {
			return new ButtonEditor(button);
		}
		
		public TableCellRenderer getCellRenderer() {
			return button;
		}
		
		public Object getValue(T row) {
			return "";
		}


		/**
		 * Only the RemoveKey sentinel deletes; any other value, such as "" from a cancelled edit,
		 * is ignored.
		 */
		public void setValue(T row, Object value) {
			if (RemoveKey == value) {
				NMTable.this.remove(row);
			}
		}
		public Class<?> getType() {
			return Object.class;
		}

		public boolean isEditable() {
			return true;
		}
		
		public void setVisible(boolean visible) {
			isVisible = visible;
		}
		
		public boolean isVisible() {
			return isVisible;
		}
	}
	
	/**
	 * Holds TableClickListeners for the double-click handler in the constructor.
	 */
	private EventListenerList listeners = new EventListenerList();

	/**
	 * Hands the inner JTable, not this panel, to UIPersister together with the cookie.
	 */
	public void setPersistenceCookie(PersistanceCookie cookie) {
		UIPersister.persist(table, cookie);
	}

	/**
	 * Matches against column identifiers, i.e. property names, including hidden columns;
	 * "__delete__" finds the delete column. Returns null when nothing matches.
	 */
	public Column<T> getColumnFor(String string) {
		for (Column<T> c : columns) {
			if (string.equals(c.getIdentifier())) {
				return c;
			}
		}
		return null;
	}

	public TableCellEditor getDefaultEditor(Class<?> columnClass) {
		return table.getDefaultEditor(columnClass);
	}

	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		return table.getDefaultRenderer(columnClass);
	}
	private String getColumnHelpText(Column<T> col) {
		String s = col.symbol.getHelpText();
		return s;
	}
	/**
	 * Header renderer for one column; it keeps its own icon, so the sort arrow set by handleSort
	 * stays on that column between paints.
	 */
	private final class Renderer extends DefaultTableCellRenderer {
		
		private JTableHeader fTableHeader;
		
		Renderer(JTableHeader aTableHeader){
			setHorizontalAlignment(SwingConstants.CENTER);
			setForeground(aTableHeader.getForeground());
			setBackground(aTableHeader.getBackground());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			fTableHeader = aTableHeader;
		}

		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, 
				boolean aHasFocus, int aRowIdx, int aColumnIdx) {
			// Text and tooltip come from the symbol of the column at that view index, not from the
			// header value passed in.
			ISymbol sym = columns.get(aColumnIdx).symbol;
			setText(sym.getText());
			setToolTipText(sym.getHelpText());
			setFont(fTableHeader.getFont());
			return this;
		}
	}
	
	/**
	 * Two separate header listeners: right button opens the column menu, left button sorts.
	 */
	private void initHeaderClickListener() {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override 
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					handleColumnSelection(e);
				}
			}
		});
		table.getTableHeader().addMouseListener(new MouseAdapter(){
			public void mouseClicked(final MouseEvent event) {
				if (event.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				handleSort(event);
			}
		});

	}
	/**
	 * Null for columns without a Renderer, such as the delete column, which callers must check.
	 */
	private Renderer getRenderer(int aColumnIdx){
		TableColumn column = table.getColumnModel().getColumn(aColumnIdx);
		return (Renderer)column.getHeaderRenderer();
	}	

	/**
	 * Rejects -1, which getColumnIndexAtX returns for a point outside every column.
	 */
	private boolean isValidColumnIdx(int aColumnIdx){
		return (0 <= aColumnIdx) && (aColumnIdx <= table.getColumnCount() - 1);
	}

	/**
	 * The view index is used directly as a list index, which relies on there being no row sorter.
	 */
	public T getSelectedRow() {
		int selectedRow = table.getSelectedRow();
		if (selectedRow < 0) {
			return null;
		}
		return rows.get(selectedRow);
	}

	/**
	 * Selects the first row equal to the argument; when nothing matches, the selection is cleared.
	 */
	public void setSelection(T currentPatientEntry) {
		if (currentPatientEntry == null) {
			table.getSelectionModel().clearSelection();
		}
		for (int i = 0; i < rows.size(); i++) {
			T candidate = rows.get(i);
			if (candidate.equals(currentPatientEntry)) {
				table.getSelectionModel().setSelectionInterval(i, i);
				return;
			}
		}
		table.getSelectionModel().clearSelection();
	}

	/**
	 * Aims at the row half a screen above the selection. E.g. with a 200-pixel view and 20-pixel
	 * rows, 10 rows fit; selected row 30 gives a target rectangle at row 25, y = 500. It scrolls
	 * only if that rectangle is not already visible.
	 */
	public void scrollSelectionVisible() {
		int row = table.getSelectedRow();
        table.getRowCount();
        int rowHeight = table.getRowHeight();
        if (row < 0) {
        	return;
        }
        Rectangle cellRect = table.getCellRect(row, 0, false);
        Rectangle visible = table.getVisibleRect();
        int rowsVisible = (int)(visible.getHeight() / rowHeight);
        int firstVisibleRow = row - (rowsVisible/2);
        cellRect.y = firstVisibleRow * rowHeight;
        if (!visible.contains(cellRect)) {
        	table.scrollRectToVisible(cellRect);
        }
	}
	
	public boolean isAllowColumnHiding() {
		return allowColumnHiding;
	}

	public void setAllowColumnHiding(boolean allowColumnHiding) {
		this.allowColumnHiding = allowColumnHiding;
	}
	
	
	public boolean isAllowSorting() {
		return allowSorting;
	}

	public void setAllowSorting(boolean allowSorting) {
		this.allowSorting = allowSorting;
	}

	/**
	 * Arrow cycle: a column without the down arrow sorts ascending and shows it; a second click
	 * finds the down arrow, sorts in reverse and shows the up arrow; a third click returns to
	 * ascending.
	 */
	private void handleSort(final MouseEvent event) {
		if (!isAllowSorting()) {
			return;
		}
		int selectedIdx = table.getColumnModel().getColumnIndexAtX(event.getX());
		if (isValidColumnIdx(selectedIdx)) {
			final Column<T> column = columns.get(selectedIdx);
			if (selectedIdx != sortColumn) {
				final Renderer renderer = getRenderer(sortColumn);
				if (renderer != null) {
					renderer.setIcon(null);	
				}
			}
			// sortColumn moves even when the clicked column has no Renderer, so the next click
			// leaves the old arrow alone.
			sortColumn = selectedIdx;
			
			final Renderer renderer = getRenderer(selectedIdx);
			if (renderer == null) {
				return;
			}
			Icon existingIcon = renderer.getIcon();
			boolean reverse = false;
			if (existingIcon == downIcon) {
				reverse = true;
			}
			renderer.setIcon(reverse ? upIcon : downIcon);
			table.getTableHeader().resizeAndRepaint();

			// sort replaces the rows list without firing events, hence the explicit repaint and
			// revalidate that follow.
			tableModel.sort(column, reverse);

			table.repaint();
			table.revalidate();
		}		
	}

	/**
	 * Row objects in the ascending index order that getSelectedRows returns.
	 */
	public Collection<T> getSelectedObjects() {
		List<T> list = new ArrayList<T>();
		for (int i: table.getSelectedRows()) {
			list.add(rows.get(i));
		}
		return list;
	}

	/**
	 * A negative start, such as -1 from getIndexOf for an absent row, gives an empty list; a range
	 * past the end throws. E.g. start 2, count 3 returns rows 2, 3 and 4.
	 */
	public List<T> getRows(int start, int count) {
		List<T> list = new ArrayList<T>();
		if (start < 0) {
			return list;
		}
		for (int i = start; i < start + count; i++) {
			list.add(rows.get(i));
		}
		return list;
	}
	
	public List<T> getRows(T start, int count) {
		int st = getIndexOf(start);
		return getRows(st, count);
	}
	
	public int getIndexOf(T row) {
		return rows.indexOf(row);
	}

	private JScrollPane scrollPane;

	/**
	 * Called by observable rows registered in add.
	 */
	public void update(NMObservable o, Object arg) {
		// A row changed in place: only repaint, so the selection survives the patient list poll.
		tableModel.fireListeners(new TableModelEvent(tableModel, 0, rows.size()));
		repaint();
	}

	public void addSelectionListener(ListSelectionListener listener) {
		table.getSelectionModel().addListSelectionListener(listener);
	}

	public void addClickListener(TableClickListener<T> l) {
		listeners.add(TableClickListener.class, l);
	}
	public void removeClickListener(TableClickListener<T> l) {
		listeners.remove(TableClickListener.class, l);
	}

	public boolean isDeletableRows() {
		return isDeletableRows;
	}

	/**
	 * Unless a size was set explicitly, the height is stretched by one extra row plus 5 pixels,
	 * e.g. 100 pixels for 5 rows becomes 100 × 6/5 + 5 = 125.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension d = table.getPreferredSize();
		float h = d.height;
		int rows = table.getRowCount();
		h = (float) (h * ((rows+1.0)/rows));
		h += 5;
		return new Dimension(d.width, (int) h);
	}

	/**
	 * Every column, including the delete column and hidden ones, in map order rather than view
	 * order.
	 */
	public Iterable<Column<T>> getColumns() {
		return columnMap.values();
	}
}
