/*
 * Creates an encryption key pair and lets the user save it, either in a Swing window or, with
 * command-line options, in batch mode with no window. main registers and parses the options into
 * static fields before any frame exists, and then either generates and writes both files or opens
 * the window. The constructor builds the UI and then generates a key right away. Each save button
 * writes from the shared EncryptionManager, to a keyring file or to a one-line public key file.
 * Every error dialog ends the process.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class KeyGeneratorFrame extends NEMMainFrame {

	/**
	 * These options are filled in by main before a frame is built, and the save methods read them,
	 * so the frame depends on main having run first.
	 */
	private static StringCommandLineOption savePubPath;
	private static StringCommandLineOption saveKeyfilePath;
	private static BooleanCommandLineOption exitAfterGen;

	private JTextArea tbPublicKey;
	private boolean alreadySaved;

	/**
	 * Holds the current key pair; it is cleared and refilled by each generateKey call and read by
	 * both save methods.
	 */
	EncryptionManager manager = new EncryptionManager();
	private AbstractAction saveKeyringAction;

	private AbstractAction savePubAction;

	public KeyGeneratorFrame() {
		setTitle("Holter LX Remote Key Generator");
		// buildUI must come first because generateKey writes to tbPublicKey and enables the two
		// save actions that buildUI creates.
		buildUI();
		generateKey();

		pack();
	}

	private void buildUI() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		getContentPane().add(panel);
		JTextArea tbInstructions;
		panel.add(tbInstructions = new JTextArea());
		tbInstructions.setBackground(getBackground());
		tbInstructions.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The instructions come from a resource beside this class named after its simple name, so
		// the text is read from KeyGeneratorFrame.txt.
		setContents(tbInstructions,getClass().getResourceAsStream(getClass().getSimpleName()+".txt"));
		JPanel keyPanel = new JPanel();
		keyPanel.add(tbPublicKey = new JTextArea());
		// createBorder nests these in order, so a 5-pixel gap sits outside the titled border and
		// another 5-pixel gap sits inside it.
		keyPanel.setBorder(createBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder("Public Key"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.add(keyPanel);

		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);

		buttonPanel.add(new JButton(new AbstractAction("Generate New Key") {

			@Override
			public void actionPerformed(ActionEvent e) {
				generateKey();
			}
		}));

		// Both save actions start disabled and generateKey enables them; after a successful save
		// each one disables itself until the next key is generated.
		buttonPanel.add(new JButton(saveKeyringAction = new AbstractAction("Save Keyring.properties File") {
			{
				setEnabled(false);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				saveKeyring();
			}
		}));
		buttonPanel.add(new JButton(savePubAction = new AbstractAction("Save Public Key") {
			{
				setEnabled(false);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				savePublicKey();
			}
		}));
	}

	@Override
	public void addRightButton(Component c) {
		throw new UnsupportedOperationException("Nothing to do with right buttons");
	}
	/**
	 * Wraps the borders one at a time around a growing compound, so the first argument ends up
	 * outermost; for (a, b, c) the result is compound(compound(compound(empty, a), b), c), with c
	 * innermost.
	 */
	private Border createBorder(Border ... borders)
	{
		Border result = BorderFactory.createEmptyBorder();
		for (Border b:borders)
		{
			result = BorderFactory.createCompoundBorder(result, b);
		}
		return result;
	}
	/**
	 * Reads the whole stream in 512-character chunks and sets the text only at the end, so an
	 * IOException leaves the area empty; the finally block closes the stream in either case.
	 */
	private void setContents(JTextArea tbInstructions, InputStream stream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuffer sb = new StringBuffer();
		char cbuf[] = new char[512];
		try {
			int len;
			while ((len = reader.read(cbuf)) > 0)
				sb.append(cbuf, 0, len);
			tbInstructions.setText(sb.toString());
		} catch (IOException e) {
			return;
		}
		finally
		{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void centerChildDialog(JDialog dlg) {
		dlg.setLocationRelativeTo(this);
	}

	protected void saveKeyring() {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("keyring.properties"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// A path given on the command line replaces the default name, and it is made absolute so
		// the chooser opens in that file's directory.
		if (saveKeyfilePath.isSet()) {
			File f = new File(saveKeyfilePath.getValue());
			fc.setSelectedFile(f.getAbsoluteFile());
		}
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File save = fc.getSelectedFile();

			try {
				manager.save(save);
				// This is reached only when save returns normally; on an exception, error() shows
				// the message and then exits the process.
				saveKeyringAction.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
				error("Unable to save file: " + e.getMessage(), "Save failed");
			}
		}
	}

	protected void savePublicKey() {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("public-key.txt"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (savePubPath.isSet()) {
			File f = new File(savePubPath.getValue());
			fc.setSelectedFile(f.getAbsoluteFile());
		}
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File save = fc.getSelectedFile();

			try {
				// The file gets a single line of the form id/public=key, built by
				// getPublicKeyLine.
				saveToFile(save, getPublicKeyLine(manager));
				savePubAction.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
				error("Unable to save file: " + e.getMessage(), "Save failed");
			}
		}
	}

	protected void generateKey() {

		alreadySaved = false;

		manager.clear();
		String errorTitle = "Key Generation  Error";
		try {
			// A false result or a missing algorithm leads to error(), which exits; a
			// HeadlessException is only printed, and the code then goes on to show the key line.
			if (!manager.generateKeyPair()) {

				error("Failed to generate key", errorTitle);
			}
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			error("No Such Algorithm generating key", errorTitle);
		}

		String publicKeyLine = getPublicKeyLine(manager);
		tbPublicKey.setText(publicKeyLine);

		saveKeyringAction.setEnabled(true);
		savePubAction.setEnabled(true);

	}

	/**
	 * Looks up the id under "self" and then the key under "<id>/public"; with self=abc and
	 * abc/public=XYZ the result is "abc/public=XYZ", and a missing id is concatenated as the text
	 * "null".
	 */
	private static String getPublicKeyLine(EncryptionManager manager) {
		String id = manager.getProperty("self");
		String key = manager.getProperty(id + "/public");
		String publicKeyLine = id + "/public=" + key;
		return publicKeyLine;
	}

	private void error(String message) {
		error(message, "Error");
	}

	/**
	 * Shows a modal dialog and then exits with status 1, so no caller continues after this call.
	 */
	private void error(String message, String title) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	}
	public static void main(String args[]) {
		// The options must be registered before parse runs; a parse error prints a message and
		// exits with status 1.
		CommandLineProcessor proc = new CommandLineProcessor();
		savePubPath = proc.addString("public-key-path", "Where to save the public key", null);
		saveKeyfilePath = proc.addString("keyring-path", "Where to save the keyring file", null);
		exitAfterGen = proc.addBoolean("batch","Exit after generation/save");
		try {
			proc.parse(args);
		} catch (CommandLineError e) {
			System.err.println("Error processing command line");
			System.exit(1);
		}
		// Batch mode needs the batch flag and both paths; it writes the keyring file and the
		// public key file and exits 0, but if an exception occurs it prints the trace and goes on
		// to open the window.
		if (canRunBatch()) {
			EncryptionManager manager = new EncryptionManager();
			try {
				manager.generateKeyPair();
				manager.save(new File(saveKeyfilePath.getValue()));
				saveToFile(new File(savePubPath.getValue()), getPublicKeyLine(manager));
				System.exit(0);
			} catch (Exception e) {
				System.err.println("Error generating/saving key pair");
				e.printStackTrace();
			}

		} else if (exitAfterGen.isSet()) {
			System.out.println(
					"When set to batch mode, both -" + 
							savePubPath.getName() + 
							" and -" + 
							saveKeyfilePath.getName() +
					" must be given");
			proc.usage();
			System.exit(2);
		}
		new KeyGeneratorFrame().setVisible(true);
	}
	
	public abstract class GenAction extends AbstractAction {

		public GenAction(String title) {
			super(title);
		}
	}
	/**
	 * True only when all three options are set.
	 */
	private static boolean canRunBatch() {
		return exitAfterGen.isSet() && saveKeyfilePath.isSet() && savePubPath.isSet();
	}
	/**
	 * PrintStream creates or truncates the file and writes the key followed by a line separator; a
	 * path that cannot be opened throws FileNotFoundException.
	 */
	private static void saveToFile(File file, String key) throws FileNotFoundException {
		PrintStream ps = new PrintStream(file);
		ps.println(key);
		ps.close();
	}
}
