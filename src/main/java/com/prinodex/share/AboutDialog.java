/*
 * Builds a modal About window showing an image, product text taken from BuildInfo and, when
 * requested, a scrolling table of feature switches that can be saved to a file. The constructor
 * assembles everything once, so the image, text and options panel are fixed at creation. The save
 * button is routed through this class's actionPerformed, while OK has its own listener that
 * disposes the dialog.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AboutDialog extends JDialog implements ActionListener {
	String title, version;
	private JButton saveButton;

	BuildInfo info = null;
	
	public AboutDialog(BuildInfo info, String title, String version) {
		this(info,title, version, false);
	}

	/**
	 * Read only while the constructor lays out the dialog, so changing it afterward neither adds
	 * nor removes the options panel.
	 */
	private boolean showOptions = false;
	
	public AboutDialog(BuildInfo info, String title, String version, boolean showOptions) {
		super(S.getTopFrame());
		this.info = info;
		setShowOptions(showOptions);
		// The window title comes from the software name in info, not from the title argument.
		this.title = info.getSoftwareName();
		this.version = version;
		setTitle(this.title);
		ImageIcon image;
		String s = info.getAboutGraphic();
		image = null;
		
		// A graphic named in info is used only if it resolves to an existing working file;
		// otherwise the shared fallback icon is loaded.
		if (s != null){
			File imageFile = S.getWorkingFile(s);
			if (imageFile.exists())
				image  = new ImageIcon( imageFile.getPath());
			}
		
		if (image == null) 
			image = S.imageIcon(S.dirShareAll()+"nem.gif",true);
		
		setModal(true);

		JPanel centerPanel = new JPanel();
		centerPanel.add(new JLabel(image));
		
		JComponent text = getText();
		centerPanel.add(text);
		
		JPanel bottomPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Makes Enter close the dialog.
		getRootPane().setDefaultButton(okButton);
		setLayout(new BorderLayout());
		add(centerPanel, BorderLayout.NORTH);
		add(bottomPanel, BorderLayout.SOUTH);
		
		// Options fill the CENTER region between the image/text and the buttons, and the save
		// button is added ahead of OK.
		if (isShowOptions()){
			JComponent optionsPanel = getOptionsPanel();
			optionsPanel.setBorder(BorderFactory.createEmptyBorder(0,6,0,0));
			add(optionsPanel,BorderLayout.CENTER);
			saveButton =  new JButton("Save Options List");
			saveButton.addActionListener(this);
			bottomPanel.add(saveButton);
			}
		bottomPanel.add(okButton);
		// pack must run first so the dialog has its final size when it is positioned over the
		// parent.
		pack();
		center();
		}

	private JComponent getOptionsPanel() {
		JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<table>");
		sb.append("<tr><th>Feature</th><th>Value</th></tr>");
		// Every feature except ALWAYS_ON gets a row, in the order sortedFeatures returns.
		for (Feature f : Feature.sortedFeatures()){
			if (f == Feature.ALWAYS_ON)
				continue;
			sb.append("<tr><td>");
			sb.append(f.printableName());
			sb.append("</td><td>");
			sb.append(f.isActive() ? "On" : "Off");
			sb.append("</td></tr>");
			}
		sb.append("</table>");
		JLabel text = new JLabel(sb.toString());
		scrollPane.setViewportView(text);
		Dimension d = text.getPreferredSize();
		// Width gets 10% slack and height is fixed at 200 so long lists scroll. For example, a
		// 300-wide table gives a 330 by 200 viewport.
		d.setSize(d.getWidth()*1.1, 200.0);
		scrollPane.setPreferredSize(d);
		return scrollPane;
		}

	private JComponent getText() {
		String string  = title + "\n" + version + "\n";
		string += info.getManufacturerLong();
		
		String tagline = info.getTagline();
		// Null or space-only taglines, including empty ones, are left out.
		if (tagline != null && ! tagline.matches(" *")){
			string += "\n"+tagline;
			}
		// Splitting turns any newline inside the manufacturer text or tagline into its own HTML
		// line break.
		String[] lines = string.split("\n");

		StringBuffer sb = new StringBuffer();
		sb.append("<html>");

		for (String line : lines){
			sb.append (line);
			sb.append("<br>");
			}
		
		String copyright = info.getCopyright();
		if (copyright != null) { 
			sb.append (copyright);
			sb.append("<br>");
			}
		
		String labelText = sb.toString();
		JLabel text = new JLabel(labelText);
		return text;
		}

	private void center() {
		setLocationRelativeTo(getParent());
	}

	public boolean isShowOptions() {
		return showOptions;
	}

	public void setShowOptions(boolean showOptions) {
		this.showOptions = showOptions;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the save button is handled here; OK has its own listener.
		if (e.getSource() == saveButton){
			saveOptions();
			}
		}

	private void saveOptions() {
		JFileChooser fileDialog = new JFileChooser();
		int retVal = fileDialog.showSaveDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION){
			saveOptions(fileDialog.getSelectedFile());
			}
		}

	private void saveOptions(File selectedFile) {
		if (selectedFile.exists()){
			int result = JOptionPane.showConfirmDialog(this, "Overwrite "+selectedFile+"?");
			// Any answer other than yes, including No, Cancel or closing the prompt, aborts the
			// save.
			if (result != JOptionPane.OK_OPTION)
				return;
			}

		try {
			PrintWriter bos = new PrintWriter(selectedFile);
			for (Feature f : Feature.sortedFeatures()){
				if (f == Feature.ALWAYS_ON)
					continue;
				// Uses the constant name rather than the printable name, giving one NAME=On or
				// NAME=Off line per feature.
				bos.print(f.name());
				bos.print("=");
				bos.print(f.isActive() ? "On" : "Off");
				bos.println();
				}
			bos.close();
			JOptionPane.showMessageDialog(this, "Saved in "+selectedFile);
			} catch (FileNotFoundException e) {
			e.printStackTrace();
			}
		}

	}
