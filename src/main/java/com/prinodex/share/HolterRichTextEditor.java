/*
 * Provides an HTML rich text pane that loads a bundled default page on construction. After any
 * later page load, it passes the document through a numeric-reference unescape. Toolbar actions
 * come from a properties file, and each wraps a StyledEditorKit action found by class name. Font
 * size and colour panels apply StyledEditorKit actions to the focused editor's selection. insert
 * places a phrase at the caret, and at offset 0 it goes into the first paragraph of the body.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class HolterRichTextEditor extends JTextPane
{
	static NMLogger logger;
	static {
		logger = new NMLogger(HolterRichTextEditor.class);
	}
	public HolterRichTextEditor()
	{
		// create an HTMLEditorKit
		HTMLEditorKit kit = new HTMLEditorKit() {
			@Override
			public Document createDefaultDocument() {
				HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
				// A negative load priority makes setPage load synchronously, so the content is
				// complete when setPage returns and when the "page" listener runs.
				doc.setAsynchronousLoadPriority(-1);
				return doc;
			}
		};
		this.setEditorKit(kit);
		AbstractDocument doc = (AbstractDocument) getDocument();
		// Repeats the synchronous setting on the document that setEditorKit installed.
		doc.setAsynchronousLoadPriority(-1);

		String text = getText();


		loadDefaultContent();
		text = getText();
		// Registered only after the default page has loaded synchronously, so fixupUnicode runs
		// for later setPage calls and not for the default content.
		addPropertyChangeListener("page", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fixupUnicode();
			}
		});

	}
	private void loadDefaultContent() {
		URL url = HolterRichTextEditor.class.getResource("HolterRichTextEditor-defaultContent.html");
		try {
			setPage(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Round-trips the whole document through its HTML source: references are rewritten, converted
	 * by UnicodeUtils, and the result is parsed back in by setText.
	 */
	protected void fixupUnicode() {
		String s = getText();
		// Drops a period that directly follows a numeric character reference, e.g. "&#233;."
		// becomes "&#233." before unescaping.
		s = s.replaceAll("&#(\\d+);\\.", "&#$1.");
		s = UnicodeUtils.instance.unescape(s);
		setText(s);
	}
	/**
	 * Reads the whitespace-separated names under "actions" and, for each name N, the properties
	 * N.symbol, N.class and N.style; e.g. "actions=bold italic" gives two actions in that order.
	 * Any failure, including a missing file or property, is caught, so the result is either every
	 * action or an empty array. The resource is resolved relative to the runtime class, so a
	 * subclass looks in its own package.
	 */
	public HRTAction[] getStandardActions() {
		List<HRTAction> actions = new ArrayList<HRTAction>();

		Properties actionProperties = new Properties();
		try {
			actionProperties.load(getClass().getResourceAsStream("editor-actions.properties"));
			String sActions = actionProperties.getProperty("actions");
			String [] saActions = sActions.split("\\s+");
			for(String sAction : saActions) {
				String symName = actionProperties.getProperty(sAction + ".symbol");
				ISymbol sym = Symbol.getDefaultSymbols().findSymbol(symName);
				actions.add(new HRTAction(sym, sAction, actionProperties));
			}
			return actions.toArray(new HRTAction[actions.size()]);
		} catch (Exception e) {
			logger.warning("Cannot load actions", e);
			S.warn("Cannot load text actions");
			return new HRTAction[0];
		}
	}
	static CSVReader getActionInfo(Class<? extends HolterRichTextEditor> c) {
		try {
			// Reads the list relative to the given class, with "action" passed to CSVReader; an
			// IOException becomes an unchecked exception.
			return new CSVReader(c.getResourceAsStream("editor-action-list.txt"), "action");
		} catch (IOException e) {
			throw new RuntimeException("Internal program error reading action list", e);
		}
	}
	/**
	 * First tries a nested StyledEditorKit class, e.g. "BoldAction" resolves to
	 * StyledEditorKit$BoldAction. It then tries name as a fully qualified class. A class that is
	 * found but is not a StyledTextAction fails the cast on return with a ClassCastException,
	 * which is not caught here.
	 */
	StyledEditorKit.StyledTextAction getDefaultActionClass(String name) {
		Class<? extends StyledEditorKit.StyledTextAction> c = null;

		try {
			try {
				String longName = StyledEditorKit.class.getName() + "$" + name;
				c = (Class<? extends StyledEditorKit.StyledTextAction>) Class.forName(longName);
				return c.newInstance();
			} catch (ClassNotFoundException e) {
				// not a nested StyledEditorKit action; try the plain class name
			}
			try {
				c = (Class<? extends StyledEditorKit.StyledTextAction>) Class.forName(name);
				StyledEditorKit.StyledTextAction action = c.newInstance();
				return action;
			} catch (ClassNotFoundException e) {
				c = null;
			}
		} catch (InstantiationException e) {
			c = null;
		} catch (IllegalAccessException e) {
			c = null;
		}

		// Fallbacks for the basic style actions
		if(name.equals("BoldAction")) return new StyledEditorKit.BoldAction();
		if(name.equals("ItalicAction")) return new StyledEditorKit.ItalicAction();

		// Any other name that no lookup resolved ends here with a NullPointerException naming both
		// class names tried.
		if(null == c) 
			throw new NullPointerException(
					"Couldn't locate " + StyledEditorKit.class.getName() + "." + name 
					+ " or " + name);
		try {
			return c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error creating base action class", e);
		}
	}
	/**
	 * Wrapper for Action implementation classes
	 * @see StyledEditorKit.StyledTextAction
	 */
	class HRTAction extends StyledEditorKit.StyledTextAction
	{
		StyledEditorKit.StyledTextAction baseAction;
		ISymbol sym;
		int style;
		/**
		 * The action's name is the symbol's text, and its behaviour is whatever class N.class
		 * names. Style stays 0 when N.style is absent. A missing class or an unparsable style
		 * throws here, which getStandardActions turns into an empty action list.
		 */
		public HRTAction(ISymbol sym,
				String sAction, Properties actionProperties
		)
		{
			super(sym.getText());
			
			this.sym = sym;
			
			String className =  actionProperties.getProperty(sAction + ".class");
			baseAction = getDefaultActionClass(className);
			assert(baseAction != null);
			
			String s = actionProperties.getProperty(sAction + ".style");
			if(null != s) {
				int i = Integer.parseInt(s);
				this.style = i;
			}
			
		}
		public Object getValue(String key)
		{
			// Keys are compared by identity, so only the Action constants themselves, or literals
			// interned to them, get the symbol's text. An equal string built at runtime falls
			// through to super.
			if (key == Action.SHORT_DESCRIPTION)
			{
				return sym.getHelpText();
			}
			else if (key == Action.NAME) return sym.getText();
			else return super.getValue(key);
		}
		public void actionPerformed(ActionEvent e)
		{
			assert(baseAction != null);
			// The wrapper only supplies name and tooltip; editing is done entirely by the resolved
			// base action.
			baseAction.actionPerformed(e);
		}
		public JButton getButton() {
			JButton button = new JButton(this);
            if(this.style != 0) {
                    // getFont here is the enclosing editor's font, since StyledTextAction has
                    // none. style is passed as Font style bits, e.g. 1 gives Font.BOLD.
                    Font f = getFont();
                    f = f.deriveFont(this.style);
                    button.setFont(f);
            }
            return button;
		}
		
	}

    public JPanel getFontSizeControl()
    {
            // Each call builds a new, independent panel.
            return new FontSizeControl();
    }

    public JPanel getColorControl()
    {
            return new ColorControl();
    }
    
    
    /**
     * Sizes are in points. toString returns the text of the symbol
     * "RichTextEditor.FontSize.<name>", and that text is what the combo shows and what goes into
     * action names.
     */
    public enum ESize {
    	Small(8),
    	Normal(10),
    	Large(14);

    	private ESize(int size) {
			this.size = size;
			this.sym = Symbol.getDefaultSymbols().findSymbol("RichTextEditor.FontSize." + name());
		}
		private final int size;
		private ISymbol sym;

		public int getSize() { return size; }
		public String toString() {
			return sym.getText();
		}
    };
    enum EColor {
    	Black(Color.BLACK),
    	Red(Color.RED),
    	/**
    	 * Green and Orange are given as 0xRRGGBB values; the other colours are AWT constants.
    	 */
    	Green(new Color(0x33CC33)),
    	Blue(Color.BLUE),
    	Orange(new Color(0xFF9933));

    	private EColor(Color color) {
			this.color = color;
			this.sym  = Symbol.getDefaultSymbols().findSymbol("RichTextEditor.Color." + name());
		}

		private final Color color;
		private final ISymbol sym;

		public Color getColor() { return color; }

		public String toString() { return sym.getText(); }
    };


    class FontSizeControl extends JPanel implements ActionListener
    {
            public FontSizeControl()
            {
                    // _comboBox is already set here because field initializers run before the
                    // constructor body.
                    add(_comboBox);

                    for(ESize size : ESize.values()){
                    	_comboBox.addItem(size);
                    }
                    
                    _comboBox.setSelectedItem(ESize.Normal);

                    _comboBox.setRenderer(new DefaultListCellRenderer()
                    {
							@Override
							public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
								// Builds a new label for every cell and ignores the selection and
								// focus flags.
								return new FontSizeRenderer((ESize)value);
							}
                    });

                    // Added last, so the initial setSelectedItem does not apply a font size at
                    // construction.
                    _comboBox.addActionListener(this);
            }

            // ActionListener impl. applies the selected font size
            // to the selected text.
            public void actionPerformed(ActionEvent e)
            {
            	ESize size = (ESize) _comboBox.getSelectedItem();
            	
                    Action fontAction = new StyledEditorKit.FontSizeAction( "font-size-" + size, size.getSize());

                    // The event source is this panel, not an editor, so StyledEditorKit resolves
                    // the target through the most recently focused text component.
                    e = new ActionEvent(this, 0, "font-size-" + size);
                    fontAction.actionPerformed(e);
            }

            private JComboBox _comboBox = new JComboBox();

    }

    class ColorControl extends JPanel implements ActionListener
    {
            public ColorControl()
            {
                    add(_comboBox);

                    // add colours to the combobox
                    for(EColor color : EColor.values())
                    	_comboBox.addItem(color);

                    _comboBox.setSelectedItem(EColor.Black);

                    // render the combobox
                    _comboBox.setRenderer(
                                    new DefaultListCellRenderer()
                                    {
										@Override
										public Component getListCellRendererComponent(
												JList list, Object value,
												int index, boolean isSelected,
												boolean cellHasFocus) {
											return new ColorRenderer((EColor)value);
										}
                                    }
                    );

                    _comboBox.addActionListener(this);
            }

            // ActionListener impl. applies the selected colour
            // to the selected text.
            public void actionPerformed(ActionEvent e)
            {
            	EColor color = (EColor) _comboBox.getSelectedItem();
         
                    // Same pattern as the size control: the colour is applied to the selection in
                    // the last focused editor.
                    Action colorAction = new StyledEditorKit.ForegroundAction("color-" + color, color.getColor());
                    e = new ActionEvent(this, 0, "color-" + color);
                    colorAction.actionPerformed(e);
            }

            private JComboBox _comboBox = new JComboBox();
    }
    class ColorRenderer extends DefaultListCellRenderer
    {
            public ColorRenderer(EColor value)
            {
                    color = value;
                    setText(value.toString());
                    setForeground(color.getColor());
            }

            private EColor color;
    }
    class FontSizeRenderer extends DefaultListCellRenderer
    {
            public FontSizeRenderer(ESize value)
            {
                    size = value;
                    int size2 = value.getSize();
                    // Displays each entry two points larger than its size, e.g. Large (14) renders
                    // at 16.
                    Font f = getFont().deriveFont(size2 + 2f);
                    setFont(f);
                    setText(value.toString());
            }

            private ESize size;
    }
	
	/**
	 * A selection is removed first and the phrase takes its place. With no caret, both ends are 0.
	 * At offset 0 the phrase is parsed as HTML into the body; elsewhere insertString adds it as
	 * literal text. Location and IO errors are printed, not thrown.
	 */
	public void insert(String phrase) {
            Document doc = getDocument();
            Caret c = getCaret();
            int dot = 0;
            int mark = 0;
            if (c != null) {
                    dot = c.getDot();
                    mark = c.getMark();
            }
            int offs = Math.min(dot, mark);
            int len = Math.abs(dot - mark);
            try {
                    if (dot != mark) {
                            doc.remove(offs, len);
                    }
                    if(offs == 0) {
                            // At top of doc - insert inside the body
                            HTMLDocument hd = (HTMLDocument) doc;
                            Element root = hd.getDefaultRootElement();
                            Element body = findElement(root, "body");
                            if(body == null) {
                                    hd.insertBeforeEnd(root, "<body><p></p></body");
                                    body = root.getElement(1);
                            }
                            // If the body starts with a paragraph the phrase is appended to it;
                            // otherwise a new paragraph is opened at the start of the body.
                            final Element firstDisplayable = body.getElement(0);
                            // Add to the existing p if there is one
                            getText();
                            if (null != firstDisplayable && 
                            		firstDisplayable.getName().equals("p")) {
                            	hd.insertBeforeEnd(firstDisplayable, phrase);
                            }
                            else hd.insertAfterStart(body, "<p>" + phrase + "</p>");
                    } else {
                            doc.insertString(offs, phrase, null);
                    }
            } catch (BadLocationException e) {
                    e.printStackTrace();
            } catch (IOException e) {
                    e.printStackTrace();
            }
	}
	private Element findElement(Element root, String string) {
            // Searches only the direct children of root and returns the first whose name matches,
            // or null.
            for(int i = 0; i < root.getElementCount(); i++) {
                    Element e = root.getElement(i);
                    if(e.getName().equals(string)) return e;
            }
            return null;
	}

}
