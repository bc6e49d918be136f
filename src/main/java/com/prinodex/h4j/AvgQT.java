package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.MDialog;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.S;
import com.prinodex.share.StrList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JLabel;

/**
 * Run the AvgQT dialog and external app and capture output.
 */

public class AvgQT extends MDialog {
	private final JLabel _status;
	private Patient myPatient;

	private AvgQT(String title, Patient patient) {
		myPatient = patient;
		defaultPanel("$app/avgqt.ini", null, HolterApplicationModel.model().ini());
		_status = _res.findLabelControl("status");

		// An open patient dialog is cancelled before this dialog becomes visible.
		if( PatientDialog.isUp()) PatientDialog.patDlgSingleton.cancel();

		if( !S.isBlank( title)) setTitle( title);

		setVisible( true);
	}

	static void run(String title, Patient patient) {
		ApplicationView.getRoot().removeCurrentWindows();
		new AvgQT( title, patient);
	}

	@Override
	public void save() {
		super.save();

		LeadFile lead = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile();
		// The lead file is closed and deleted before the external program runs; the one that the
		// analysis opens again is asked isGood() below.
		if(lead.hasData()){
			lead.close();
			S.rm( lead.fname());
		}

		NmsProxy.chdir( S.dirWork());

		String exe = HolterApplicationModel.model().ini().setF( "AvgQTExe");
		// The command becomes "<exe> -b<curDir> <AvgQTOpt>", for example "avgqt -b/work/p1 -q", as an
		// argument list, so a space in the folder stays in its argument.
		List<String> cmd = new ArrayList<String>(Arrays.asList(S.normalizePathSeparators(exe),
				"-b" + HolterApplicationModel.model().ini().curDir()));
		for (StringTokenizer st = new StringTokenizer(HolterApplicationModel.model().ini().setF( "AvgQTOpt")); st.hasMoreTokens();)
			cmd.add(st.nextToken());

		StrList list = new StrList();

		try {
			Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
			BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream()));
			String line;
			// show the output lines, keeping only the last few
			for( int i = 0; ((line = in.readLine()) != null) && i < 5000; i++ ) {
				S.paintNow( _status, line);
				list.add( line);
				if( list.size() > 5) { 
					list.remove( 0);
				}
				
			}
		}
		catch (Exception e){
			S.err(e.toString());
			return;
		}

		Anal.reprocess(myPatient);
		
		// opened directly: the dispatcher runs no command while the Settings command runs
		if( myPatient.getLeadFile().isGood()) {
			ApplicationView.getRoot().add(ECmd.Cmd12Strips, false);
		}
	}
}
