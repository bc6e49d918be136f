/*
 * Shows a login form built from a text layout description, finds its name, password and register
 * controls by field name, and checks or creates users through the given UserDatabase. apply
 * handles OK and action1 handles the register button; both leave the result in _user, which
 * getUser returns after the dialog closes.
 */
package com.prinodex.h4j;

import com.prinodex.share.FieldInfo.FieldType;
import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.UIDescription;
import com.prinodex.share.User;
import com.prinodex.share.UserDatabase;
import com.prinodex.share.symbol.Symbol;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog asking for a user name and password, checked against the user database. With
 * setRegisterNewUsers(true) it also offers a button that creates a new user from what was typed.
 * After the dialog closes, getUser() gives the user who logged in, or null when it was cancelled.
 */
public class LoginDialog extends MDialog {

	private final UserDatabase _db;
	private final JTextField _name;
	private final JPasswordField _pass;
	/**
	 * Hidden until setRegisterNewUsers(true), so by default only existing users can log in.
	 */
	private final JButton _register;
	private User _user;

	public LoginDialog(Frame owner, UserDatabase db) {
		super(owner, true);
		_db = db;
		String[] dlg = {
				"Title = Title.Login",
				"Field =   2  1.5  14  1    Label  $    $username_prompt",
				"Field =  +1  +0   24  1    Text   name -",
				"Field =   2  +1.5 14  1    Label  $    $password_prompt",
				"Field =  +1  +0   24  1    Pass   pass -",
				"Field =   0  +1.5  e  2.5  Border -    -",
				"Field =   2  --.2 12  1    Button Ok   $login_button_label",
				"Field = +.5  +0   16  1    Button Reg  $register_user_button_label",
				"Field = +.5  +0   10  1    Button Can  $Text.Cancel" };
		defaultPanel(new UIDescription(dlg));
		_name = _res.findTextControl("name");
		// Cast so that getPassword can hand the password over as characters rather than a String.
		_pass = (JPasswordField) _res.findControl("pass", FieldType.pass, true);
		_register = _res.findButtonControl("reg");
		_register.setVisible(false);
	}

	public void setRegisterNewUsers(boolean register) {
		_register.setVisible(register);
	}

	public User getUser() {
		return _user;
	}

	/**
	 * Logs in; a refused login keeps the dialog open with the password cleared.
	 */
	@Override
	public boolean apply() {
		// A refused login leaves _user null, so a cancel after it still reads as no user.
		_user = _db.login(_name.getText(), _pass.getPassword());
		if (_user == null) {
			_pass.setText("");
			S.ok(Symbol.Login_Refused.getText(), _pass);
		}
		return saved(_user != null);
	}

	/**
	 * The register button: adds the typed name and password as a new user and logs it in.
	 */
	@Override
	public boolean action1(String cmd) {
		// Other commands are not handled here; returning false leaves them to the caller.
		if (!cmd.equals("reg")) {
			return false;
		}
		try {
			_user = _db.addUser(_name.getText(), _pass.getPassword());
		} catch (IOException e) {
			// On a write failure the dialog stays open and _user keeps its earlier value.
			S.err(e.toString(), e);
			return true;
		}
		if (_user == null) {
			// addUser gives null for a name already in use. The message is anchored at the name
			// field and the dialog stays open.
			S.ok(Symbol.Login_Name_Taken.getText(), _name);
		} else {
			// Marks the dialog as saved and closes it, so the caller finds a logged-in user just
			// as after apply.
			saved(true);
			shutdown();
		}
		return true;
	}
}
