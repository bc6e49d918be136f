package com.prinodex.share;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The users who may log in, kept in a text file (user.db in the work folder). Each line holds
 * "uid TAB name TAB salt TAB hash", the hash being PBKDF2 of the salt and the password, so no
 * password is stored. A missing file is an empty database; the file is written when a user is
 * added.
 */
public class UserDatabase {

	private static NMLogger logger = NMLogger.getLogger(UserDatabase.class);

	private final File _file;
	private final List<Record> _records = new ArrayList<Record>();

	private static class Record {
		final User user;
		final String salt;
		final String hash;

		Record(User user, String salt, String hash) {
			this.user = user;
			this.salt = salt;
			this.hash = hash;
		}
	}

	public UserDatabase(File file) throws IOException {
		_file = file;
		if (!file.exists()) {
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				String[] f = line.split("\t");
				if (f.length != 4) {
					throw new IOException("Bad line in " + file + ": " + line);
				}
				_records.add(new Record(new User(f[1], Integer.parseInt(f[0])), f[2], f[3]));
			}
		} catch (NumberFormatException e) {
			throw new IOException("Bad user id in " + file, e);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the user, or null when the name is unknown or the password wrong
	 */
	public User login(String name, char[] password) {
		Record r = find(name);
		if (r == null || !r.hash.equals(hash(r.salt, password))) {
			logger.info("Login refused for " + name);
			return null;
		}
		return r.user;
	}

	/**
	 * Adds a user and writes the file.
	 * 
	 * @return the new user, or null when the name is blank, holds a tab or line break, or is taken
	 */
	public User addUser(String name, char[] password) throws IOException {
		if (S.isBlank(name) || name.indexOf('\t') > -1 || name.indexOf('\n') > -1 || name.indexOf('\r') > -1
				|| find(name) != null) {
			return null;
		}
		int uid = 1;
		for (Record r : _records) {
			uid = Math.max(uid, r.user.getUid() + 1);
		}
		byte[] saltBytes = new byte[16];
		new SecureRandom().nextBytes(saltBytes);
		String salt = hex(saltBytes);
		Record r = new Record(new User(name.trim(), uid), salt, hash(salt, password));
		_records.add(r);
		write();
		return r.user;
	}

	private Record find(String name) {
		if (name == null) {
			return null;
		}
		for (Record r : _records) {
			if (r.user.getUsername().equalsIgnoreCase(name.trim())) {
				return r;
			}
		}
		return null;
	}

	private void write() throws IOException {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_file), StandardCharsets.UTF_8));
		try {
			for (Record r : _records) {
				out.println(r.user.getUid() + "\t" + r.user.getUsername() + "\t" + r.salt + "\t" + r.hash);
			}
		} finally {
			out.close();
		}
		if (out.checkError()) {
			throw new IOException("Cannot write " + _file);
		}
	}

	private static String hash(String salt, char[] password) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), 600000, 256);
			return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
