/*
 * Configures the inherited editor once in its constructor and adds nothing else, so text and sizes
 * are set as on the editor.
 */
package com.prinodex.share;

import javax.swing.BorderFactory;

/**
 * The rich text editor as used to draw an HTML file onto a report page: read-only, without focus,
 * caret or border.
 */
public class HolterRichTextPrintControl extends HolterRichTextEditor {
	private static final long serialVersionUID = 1L;

	public HolterRichTextPrintControl() {
		setEditable(false);
		setFocusable(false);
		setBorder(BorderFactory.createEmptyBorder());
	}
}
