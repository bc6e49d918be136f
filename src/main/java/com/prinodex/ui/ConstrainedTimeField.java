/*
 * A labelled Swing input for a time typed through a "##:##" mask, held as an integer, checked
 * against min, max and increment options and stored in a Key section. The constructor lays out the
 * parts, reads the options and registers a listener so each change of the text's "value" property
 * recolours it through updateValid and isFieldValid. getValue, setValue, saveTo, readFrom and
 * getValidationMessage all convert through the one time formatter, so displayed text and stored
 * number stay in a single form.
 */
package com.prinodex.ui;

import com.prinodex.share.Key;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConstrainedTimeField extends NMField {

	JLabel label = new JLabel();
	JTextField text;

	private int min;
	private int max;
	private int increment;

	private boolean isValueValid = false;
	private String validationMessage;

	private Format format = new TimeFormatter();

	String fieldMask = "##:##";

	public ConstrainedTimeField(Symbol s, Map<String, String> options) {
		super(s, options);
		text = new FormattedTextField(fieldMask);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.ipadx = 10;
		add(label, c);
		// The text goes in column 2 and an empty panel with a large weight in column 1 takes all
		// spare width, so the label stays left and the text right.
		c.gridx = 2;
		add(text, c);
		c.gridx = 1;
		c.weightx = 1000;
		add(new JPanel(), c);

		label.setText(s.getText());

		// Unset options give no increment rule and a range of 0 to 999999999; a non-numeric option
		// throws NumberFormatException during construction.
		this.increment = Integer.parseInt(getOption("increment", "0"));
		this.max = Integer.parseInt(getOption("max", "999999999"));
		this.min = Integer.parseInt(getOption("min", "0"));
		text.addPropertyChangeListener("value", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateValid();
			}
		});

		String helpText = s.getHelpText();
		label.setToolTipText(helpText);
		text.setToolTipText(helpText);
		
		text.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}
			public void focusGained(FocusEvent e) {
				if (e.getSource() == text) {
					text.selectAll();
				}
			}
		});
		setRequestFocusEnabled(true);
		label.setLabelFor(text);
	}
	
	
	@Override
	public Component getFocusableComponent() {
		return text;
	}

	/* Default validation management */

	protected void setValueValid() {
		isValueValid = true;
	}

	protected void setValueInvalid(String message) {
		isValueValid = false;
		validationMessage = message;
	}

	protected void updateValid() {
		if (isFieldValid())
			text.setForeground(Color.black);
		else
			text.setForeground(Color.red);
	}


	public int getValue() {
		try {
			// Text the formatter cannot parse yields 0 after the stack trace, so an unreadable
			// entry is validated and saved as 0.
			long time = (Integer) format.parseObject(text.getText());
			return (int)time;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void setValue(int value) {
		text.setText(format.format(value));
	}

	public void saveTo(Key key) {

		// A dotted symbol name picks section and field: "A.B" reads field B of section A, a name
		// with no dot uses section zero, and parts after a second dot are ignored.
		String[] s = symbol.name().split("\\.");
		Sect section;
		String fieldName;
		if (s.length > 1) {
			section = key.getSection(s[0]);
			fieldName = s[1];
		} else {
			section = key.getSectionZero();
			fieldName = s[0];
		}
		section.setField(fieldName, getValue() + "");

	}


	public void readFrom(Key key) {
		String[] s = symbol.name().split("\\.");
		Sect section;
		String fieldName;
		if (s.length > 1) {
			section = key.getSection(s[0]);
			fieldName = s[1];
		} else {
			section = key.getSectionZero();
			fieldName = s[0];
		}
		String value = section.fieldValue(fieldName, Sect.EFieldReturnBehavior.Null);
		// An absent or empty stored value falls back to the "default" option, which is itself 0
		// when unset.
		if ((value == null) || (value.equals(""))) {
			 setValue(Integer.parseInt(getOption("default", "0")));
		} else {
			setValue(Integer.parseInt(value));
		}
	}

	public boolean isFieldValid() {
		int val = getValue();
		// With min 0, max 999999999 and increment 15: a value of 30 passes, 40 fails the multiple
		// check and -5 fails the range.
		if ((val < min) || (val > max))
			return false;
		// An increment of 0 means no interval constraint
		if (increment != 0 && (val % increment) != 0) {
			return false;
		}
		return true;
	}
	
	@Override
	public String getValidationMessage() {
		return Symbol.Err_Time_ContrainedTimeFieldInvalid_withInterval.formatText(
				"VALUE", text.getText(), 
				"MINIMUM", format.format(min),
				"MAXIMUM", format.format(max),
				"INCREMENT", format.format(increment));
	}


}
