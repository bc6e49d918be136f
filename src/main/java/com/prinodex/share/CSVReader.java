/*
 * Loads a whole CSV stream in the constructor into a map keyed by the key column, keeping file
 * order. split tokenises one line at a time.
 */
package com.prinodex.share;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads comma separated rows whose first line names the columns, and keeps each row by its value in
 * the key column. Fields may be double-quoted (a doubled quote stands for one quote).
 */
public class CSVReader {
	/**
	 * Insertion-ordered, so rows keep file order. A later row with the same key replaces the
	 * earlier one but keeps its first position.
	 */
	private final Map<String, Map<String, String>> _rows = new LinkedHashMap<String, Map<String, String>>();

	public CSVReader(InputStream in, String keyColumn) throws IOException {
		if (in == null)
			throw new IOException("No CSV input");
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line = r.readLine();
			// An empty stream leaves no rows.
			if (line == null)
				return;
			List<String> header = split(line);
			String l;
			while ((l = r.readLine()) != null) {
				if (l.trim().length() == 0)
					continue;
				List<String> fields = split(l);
				Map<String, String> row = new HashMap<String, String>();
				// Fields beyond the header are dropped, and missing trailing fields are simply
				// absent from the row.
				for (int i = 0; i < header.size() && i < fields.size(); i++)
					row.put(header.get(i), fields.get(i));
				// A row without a value in the key column is stored under a null key.
				_rows.put(row.get(keyColumn), row);
			}
		} finally {
			r.close();
		}
	}

	private static List<String> split(String line) {
		List<String> out = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						sb.append('"');
						i++;
					} else
						quoted = false;
				} else
					sb.append(c);
			} else if (c == '"')
				quoted = true;
			else if (c == ',') {
				// Fields are trimmed, so even a quoted field loses its leading and trailing
				// spaces.
				out.add(sb.toString().trim());
				sb.setLength(0);
			} else
				sb.append(c);
		}
		out.add(sb.toString().trim());
		return out;
	}
}
