/*
 * Modal editor for a patient's narrative summary and comment texts, held as HTML files. The
 * constructor builds a split pane with a phrase list on the left and two rich-text tabs on the
 * right. It regenerates the summary if its HTML file is empty, loads both texts, applies read-only
 * mode for locked patients, and shows the dialog. Picking a phrase inserts it into the active tab.
 * The redo command regenerates and reloads the texts, and apply writes both editors back to HTML
 * and invalidates the patient report. The editors must exist before any load, so buildPanel runs
 * first.
 */
package com.prinodex.h4j;

import com.prinodex.share.CancelButton;
import com.prinodex.share.Files;
import com.prinodex.share.HolterRichTextEditControl;
import com.prinodex.share.NEMButton;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.OKButton;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.Report;
import com.prinodex.share.Reports;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.UIPersister;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * 
 * Arrangement for editor is as follows
 * 
 * split
 *     left
 *         phrases
 *     right panel
 *         boxlayout vertical
 *         tabpane
 *             summary - component
 *             comments - component
 *         buttonpanel
 *
 */
public class RichVerbalSummaryDialog extends NEMDialogBase {
	
	private static final long serialVersionUID = 1L;

	private PhraseListControl phrases;
	private HolterRichTextEditControl summaryEditor;
	private HolterRichTextEditControl commentEditor;
	private JTabbedPane tabPane;
	private Patient patient;
	private Component commentTab;
	private Component summaryTab;

	private JButton _redoButton;
	private PersistanceCookie _panelSplitDefault;
	private static String DIVIDER_UNITS_KEY = "dividerUnits";
	private PersistanceCookie cookie;

	public RichVerbalSummaryDialog(Patient patientSingleton) {
        super(S.getTopFrame()); 
		// Must be set before buildPanel, because getEditTab reads the patient's current summary
		// name.
		patient = patientSingleton;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		cookie =  ApplicationModelWithPatient.model().getPersistanceCookie("dialog.summary");
        
		buildPanel();
		execAndLoad(false);
		
		loadFiles();
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		ge.getMaximumWindowBounds();
		
		UIPersister.persist(this, cookie);
		pack();
		setReadOnlyStatus(patientSingleton);
		// As an application-modal dialog, this call blocks until the dialog is closed.
		setVisible(true);
	}
	
	private void setReadOnlyStatus(Patient patientSingleton) {
		
		if (patient.isLock()) {
			summaryEditor.setEditable(false);
			commentEditor.setEditable(false);
			phrases.setVisible(false);
		}
		
	}

	void execAndLoad(boolean force) {
		// user reset asked for
		File summaryFile = patient.getVerbalHTMLFile();
		// File.length is 0 for a missing file too, so an absent or empty summary triggers
		// generation even without force.
		if (force || summaryFile.length() < 1 ) 
			ApplicationView.generateVerbal(patient);
	}
	
	@Override
	public boolean action(String cmd) {
		if (cmd.equals(Symbol.Verbal_Redo.toString())) {
			execAndLoad(true);
			loadFiles();
		}
		// Every command, redo included, is then passed on for the base dialog's handling.
		return super.action(cmd);
	}

	private void buildPanel() {
		JSplitPane splitPane = new JSplitPane();
		JPanel panel = new JPanel();
		BoxLayout bl = new BoxLayout(panel,BoxLayout.PAGE_AXIS);
		panel.setLayout(bl);
		JPanel buttonPanel = getButtonPanel();
		
		// tab panel
		tabPane = new JTabbedPane();
		summaryEditor = getEditTab();
		commentEditor = getEditTab();
		
		phrases = new PhraseListControl();
		phrases.add(new PhraseAdditionListener() {
			@Override
			public void phraseAdded(String phrase) {
				addPhrase(phrase);
			}
		});
		
		tabPane.addTab(Symbol.ReportsNarrativeSummary.getText(), summaryTab = encapsulateEditor(summaryEditor));
		tabPane.addTab(Symbol.ReportsNarrativeComments.getText(), commentTab = encapsulateEditor(commentEditor));
		panel.add(tabPane);
		panel.add(buttonPanel);
		splitPane.setRightComponent(panel);
		splitPane.setLeftComponent(phrases);
		// A weight of 1.0 gives extra width on resize to the left component, the phrase list.
		splitPane.setResizeWeight(1.0);
		splitPane.setOneTouchExpandable(true);
		Dimension d = panel.getPreferredSize();
		// The phrase list starts at a fifth of the right panel's preferred width, e.g. 800 pixels
		// gives 160.
		phrases.setPreferredSize(new Dimension(d.width/5,0));
		

		add(splitPane);
		UIPersister.persist(splitPane, cookie.getSubcookie("divider"));
	}
	
	private void updateForTabState() {
		if (tabPane.getSelectedComponent() == commentTab)
			_redoButton.setEnabled(false);
		else
			_redoButton.setEnabled(true);
	}

	private Component encapsulateEditor(Component editor) {
		JScrollPane pane = new JScrollPane(editor);
		return pane;
	}

	protected void addPhrase(String phrase) {
		
		Component c = tabPane.getSelectedComponent();
		// add spaces before and after
		phrase = " "+phrase+" ";
		if (c == summaryTab) {
			summaryEditor.insertText(phrase);
			summaryEditor.requestFocusInWindow();
		} else if (c == commentTab) {
			commentEditor.insertText(phrase);
			commentEditor.requestFocusInWindow();
		}
	}

	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		JButton ok = new OKButton(this);
		JButton cancel = new CancelButton(this);
		_redoButton = new NEMButton(Symbol.Verbal_Redo,this);
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		buttonPanel.add(_redoButton);

		return buttonPanel;
	}

	private HolterRichTextEditControl getEditTab() {
		HolterRichTextEditControl ta = new HolterRichTextEditControl() {
			private static final long serialVersionUID = 1L;
			
			  @Override
			public void paint(Graphics g) {
				  Graphics2D g2 = (Graphics2D)g;;
				super.paint(g2);
			  }
			  @Override
			  public void paintAll(Graphics g) {
			        super.paintAll(g);
			    }
		};
		Reports reports = Rules.rulesInstance.getRulesFile();
		String selectedSummary = patient.getCurrentSummaryName();
		Report frontPage = reports.getFrontPage(selectedSummary);
		// With no front page for the current summary, the editor is sized by characters; otherwise
		// it is limited to the page's pixel size.
		if (frontPage == null)
			ta.setSizeInChars(40,80);
		else {
			float frontHeight = getHeight(frontPage);
			float frontWidth = getWidth(frontPage);
			ta.setSizeLimit(frontWidth, frontHeight);
		}
		return ta;
	}

	private int getWidth(Report frontPage) {
		if (frontPage != null) {
			int value = frontPage.getWidthInPixels();
			if (value > 0)
				return value;
		}
		// Zero or negative page widths fall back to 612 pixels.
		return 612;
	}

	private int getHeight(Report frontPage) {
		if (frontPage != null) {
			int value = frontPage.getHeightInPixels();
			if (value > 0)
				return value;
		}
		// Zero or negative page heights fall back to 792 pixels.
		return 792;
	}

	@Override
	protected boolean apply() {
		saveVerbal();
		saveComment();
		patient.invalidateReport();
		return true;
	}
	
	private void loadFiles() {
		File commentFile = patient.getCommentFile();
		File verbalFile = patient.getVerbalFile();
		loadText(verbalFile,summaryEditor);
		loadText(commentFile,commentEditor);
	}

	private void loadText(File file, HolterRichTextEditControl editor) {
		try {
			File htmlFile = makeHTMLFile(file);
			// File.lastModified is 0 for a missing file, so an existing HTML file wins whenever
			// the plain file is absent or older, and any stale plain file is then removed.
			if (htmlFile.exists() && htmlFile.lastModified() > file.lastModified()) {
				editor.setPage(new URL("file","localhost",htmlFile.getPath()));
				if (file.exists())
					Files.delete(file);
			} else if (file.exists()) {
				// An older plain file is converted once: loaded as text, saved as the editor's
				// HTML, then deleted; if neither file exists the editor keeps its content.
				editor.loadPlainText(file);
				String htmlText = editor.getText();
				writeText(htmlFile, htmlText);
				Files.delete(file);
			} 
		} catch (MalformedURLException e) {
			S.err("Internal error",e);
		} catch (IOException e) {
			S.err("Internal error",e);
		}
	}

	private void saveComment() {
		String htmlText = commentEditor.getText();
		writeText(patient.getCommentHTMLFile(), htmlText);
	}

	private void saveVerbal() {
		String htmlText = summaryEditor.getText();
		writeText(patient.getVerbalHTMLFile(), htmlText);
	}

	public static File makeHTMLFile(File file) {
		return makeHTMLFile(file,"html");
	}

	public static File makeHTMLFile(File file, String ext) {
		String s = file.getPath();
		// The path must contain a dot, and everything after the last one is replaced, e.g.
		// verbal.txt becomes verbal.html; with no dot, substring throws.
		int i = s.lastIndexOf(".");
		return new File(s.substring(0,i)+"."+ext);
	}
	private void writeText(File file,String htmlText) {
		try {
			FileWriter fw = new FileWriter(file);
			fw.write(htmlText);
			fw.close();
		} catch (IOException e) {
			// Write errors are reported to the user and not rethrown, so apply still returns true.
			S.err("Error writing file", e); //$NON-NLS-1$
		}
	}

}
