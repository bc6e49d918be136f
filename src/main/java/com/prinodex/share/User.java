/*
 * Immutable pair of a login name and a numeric uid; toString gives the name. UNKNOWN has uid 0,
 * which addUser never assigns because it numbers users from 1.
 */
package com.prinodex.share;

/**
 * A user known to the UserDatabase, as named in the audit records.
 */
public class User {

	/** The user of a session that needs no login. */
	public static final User UNKNOWN = new User("unknown", 0);

	private final String _username;
	private final int _uid;

	User(String username, int uid) {
		_username = username;
		_uid = uid;
	}

	public String getUsername() {
		return _username;
	}

	public int getUid() {
		return _uid;
	}

	@Override
	public String toString() {
		return _username;
	}
}
