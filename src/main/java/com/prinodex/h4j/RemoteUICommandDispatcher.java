/*
 * Maps menu and toolbar commands to actions in the remote application. cmd refuses a command while
 * another is running, or while _ready is false and a toolbar exists; it then releases the toolbar
 * button and returns false. Otherwise it turns off Graph auto mode and runs the matching action.
 * An unhandled command returns false, and ends the program when isFatal is set.
 */
package com.prinodex.h4j;

import com.prinodex.share.S;

public class RemoteUICommandDispatcher extends UICommandDispatcher {

	@Override
	boolean cmd(ECmd ind, boolean isFatal) {
		boolean Result = true;

		if (_recurse || ((!_ready) && (HolterToolbar.instance != null))) {
			if (HolterToolbar.instance != null)
				HolterToolbar.instance.press(ind.getName(), false);
			return false;
		}

		_recurse = true;
		ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
		
		try {
			if (Graph.auto()) {
				Graph.setAuto(false);
			}

			Patient currentPatient = model.getCurrentPatient();

			switch (ind) {

			case CmdNew:
				// Cleared before the new-patient setup so commands issued during that setup are
				// accepted.
				_recurse = false;
				NP.newPat();
				break;

			case CmdOpen:
				// The finally block still clears _recurse when this throws.
				throw new RuntimeException("Need to use new list patient dialog");

			case CmdPreview:
				Preview.run(new ClericInfo(currentPatient.getFlashFile(),
						currentPatient.getPatientDir()));
				break;

			case CmdInvert:
				Invert.run();
				break;

			case CmdAbout:
				about();
				break;
				
			case CmdPrefer:
				new RemotePreferencesDialog(model);
				break;
				
			case CmdInfo:
				RemotePatientDialog.run();
				break;

			case CmdFlashZero:
				erase();
				break;

			case CmdExit:
				RemoteFrame.instance.exit();
				break;

			default:
				Result = false;
				if (isFatal) {
					S.fatal("Unknown command: " + ind);
				}
				break;
			}
		} finally {
			_recurse = false;
		}
		return Result;
	}
}
