package com.prinodex.ui;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;
import java.text.ParseException;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// UI class to be used for formatted text cell editor in the tables
// The value set to this cell editor is an Object.  The 'fmt' instance passed into
// constructor will be used to format the 'textbox' portion of the field.  
// On completion, the value in the textbox is transformed back to an Object value with
// 'fmt.parseObject' and returned
//
// color of the textbox is changed to red if the field's formatter determines that
// the current edit is invalid.
//
class ValidatingFormatCellEditor extends DefaultCellEditor {
    
    private Format fmt;
    private Object defValue = null;
    private JFormattedTextField field;

    /**
     * Constructs a <code>DefaultCellEditor</code> that uses a formatted text
     * field.  The format used is 'Format format'
     * 
     * @param format  the <code>Format</code> used by the text field and for parsing
     */
    public ValidatingFormatCellEditor(Format format) {
    	
    	this(format, new JFormattedTextField(format));
    	
    }
    
    public ValidatingFormatCellEditor (TypedMaskFormatter afmt) {
    	this (afmt.getTextFormat(), new JFormattedTextField(afmt));
    }
    
    public ValidatingFormatCellEditor(Format format, JFormattedTextField.AbstractFormatter afmt) {
    	this(format, new JFormattedTextField(afmt));
    }

    public ValidatingFormatCellEditor(Format textFormat, JFormattedTextField fld) {
        super(fld);
        fmt = textFormat;
        // The cast holds because DefaultCellEditor keeps the field passed to super as
        // editorComponent.
        field = (JFormattedTextField)editorComponent;
		// On focus loss, valid text is committed to the field's value. Invalid text leaves the
		// value as it was.
		field.setFocusLostBehavior(JFormattedTextField.COMMIT);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        field.setBorder(null);
        
        // Every insert, remove or attribute change re-checks validity, so the colour follows each
        // keystroke.
        field.getDocument().addDocumentListener(new DocumentListener(){

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateColor();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateColor();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateColor();
			}
        });
        
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				// Leaving the field ends the edit and writes the value back, even without Enter.
				stopCellEditing();
			}
		});
        
        // This replaces the default delegate so values go in through field.setValue and come out
        // through fmt.
        delegate = new EditorDelegate() {
            public void setValue(Object value) {
            	this.value = value;
            	if (value == null) {
            		// A null cell shows defValue instead.
            		field.setValue(defValue);
            	} else {
                    field.setValue(value);
            	}
            }

            public Object getCellEditorValue() {
            	try {
            		String text = field.getText();
					// Parsing uses fmt, not the field's formatter. With a TypedMaskFormatter, that
					// is its getTextFormat().
					Object result = fmt.parseObject(text);
					return result;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Unparseable text returns the value the cell had, so the cell keeps it.
				return value;
            }
        };
   }

    public ValidatingFormatCellEditor(Format format, Object defaultValue){
        this(format);
        // This is set after construction. The delegate reads defValue only at call time, so it
        // sees this value.
        defValue = defaultValue;
    }

    protected void updateColor(){
    	if (isValid()) {
    		field.setForeground(Color.black);
    	} else {
    		field.setForeground(Color.red);
        }
    }
    
    protected boolean isValid() {
    	return field.isEditValid();
    }
}
