/*
 * Combo box that copies its selection to and from a Key. It can store the selected index under
 * indexVariable, the formatted selected item under valueVariable, or both. Names containing a dot
 * are written through key.rep with '.' as the separator; other names become fields of section
 * zero. Reading uses the index when indexVariable is set, and the value only when it is not.
 */
package com.prinodex.share;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JComboBox;

public class NMComboBox extends JComboBox implements NMDataControl {
    private static NMLogger logger = new NMLogger(NMComboBox.class);
    private String indexVariable;
    private String valueVariable;
    /**
     * The default format writes toString(), or an empty string for null, and reads the whole string back as is. Only string
     * items can be matched by readFrom unless setValueFormat is used.
     */
    private Format valueFormatter = new Format() {
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            toAppendTo.append(obj == null ? "" : obj.toString());
            return toAppendTo;
        }

        public Object parseObject(String source, ParsePosition pos) {
            pos.setIndex(source.length());
            return source;
        }
    };

    public NMComboBox(String indexVariable) {
        super();
        this.indexVariable = indexVariable;
    }

    public NMComboBox(String indexVariable, Object[] items) {
        super(items);
        this.indexVariable = indexVariable;

    }

    public NMComboBox(String indexVariable, String valueVariable, Object[] items) {
        this(indexVariable, items);
        this.valueVariable = valueVariable;
    }

    public void saveTo(Key key) {
        if (indexVariable != null) {
            // With no selection the index is -1, which is saved as "-1".
            String indexValue = getSelectedIndex() + "";
            setKey(key, indexVariable, indexValue);
        }

        if (valueVariable != null) {
            // The default format saves a null selection as an empty string.
            String value = valueFormatter.format(getSelectedItem());
            setKey(key, valueVariable, value);
        }
    }

    private void setKey(Key key, String var, String value) {
        if(var.indexOf('.') > -1) {
            key.rep(var, value, '.');
        }
        else {
            key.getSectionZero().setField(var, value);
        }
    }

    public void readFrom(Key key) {
        String value;
        if (null != indexVariable) {
            value = key.f(indexVariable, '.');
            if ("".equals(value)) {
                logger.debug("indexVariable " + indexVariable + " is empty string.  Skipping");
            }
            else if (null != value) {
                // The stored text must be an integer from -1 to the item count minus one; other
                // text throws. A missing value leaves the selection as it is.
                int iValue = Integer.parseInt(value);
                setSelectedIndex(iValue);
            }
        }

        else if (valueVariable != null) {
            try {
                value = key.f(valueVariable, '.');
                if (null != value) {
                    // On a non-editable box, setSelectedItem ignores a value that is not in the
                    // list, so the previous selection stays.
                    setSelectedItem(valueFormatter.parseObject(value));
                }
            }
            catch(ParseException e) {
                // A ParseException from a custom format is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        else {
            // Reached only when neither variable is set.
            S.nonfatalError("Cannot read either index or value for control");
        }
    }

    public String getIndexVariable() {
        return indexVariable;
    }

    public void setIndexVariable(String indexVariable) {
        this.indexVariable = indexVariable;
    }

    public String getValueVariable() {
        return valueVariable;
    }

    public void setValueVariable(String valueVariable) {
        this.valueVariable = valueVariable;
    }

    public void setValueFormat(Format format) {
        this.valueFormatter = format;
    }
}
