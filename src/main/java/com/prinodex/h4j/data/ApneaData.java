/*
 * Parses an apnea text file into a timed series of values that carry apnea and sleep-period flags,
 * and tracks whether that file is at least as new as the files it depends on. The constructor
 * observes the minute file and any other HolterDataFiles, then reads the file if it exists. read
 * fills values from the PP block, marks apnea from the ApneaIntervals block, then copies sleep
 * flags from the minute records. When a dependency notifies, or reload rereads the file, the
 * up-to-date status is recomputed; only a change in status notifies both Observable observers and
 * ApneaDataListeners.
 */
package com.prinodex.h4j.data;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.HolterDataFile;
import com.prinodex.h4j.MinuteFile;
import com.prinodex.share.S;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApneaData extends Observable implements Observer {
	/**
	 * One sample whose timeOffset is relative, so timeValue adds the enclosing object's current
	 * beginTimeOffset on each call.
	 */
	public class DataValue {
		long timeOffset;
		public double value;
		public boolean apnea;

		public DataValue(long time, double value) {
			super();
			this.timeOffset= time;
			this.value= value;
		}


		private boolean sleepPeriod = false;
		/**
		 * Changing the flag marks the AHI out of date, which notifies listeners only if the status
		 * was up to date before.
		 */
		public void setSleepPeriod(boolean b) {
			if (sleepPeriod != b) {
				setAHIUpToDate(false);
			}
			sleepPeriod = b;
		}

		/**
		 * Sets the flag without touching the up-to-date status; it is used while loading from the
		 * minute file.
		 */
		public void loadSleepPeriod(boolean b) {
			sleepPeriod = b;
		}

		public boolean isSleepPeriod() {
			return sleepPeriod;
		}

        public long timeValue() {
            return beginTimeOffset + timeOffset;
        }
	}
	/**
	 * Shared empty sentinel; hasValues tests identity, so a parsed file with no PP lines still
	 * counts as having values.
	 */
	private static final DataValue[] NO_VALUES= new DataValue[0];
	DataValue[] values= NO_VALUES;
	double processedTimeAHI;
	double ahi;
	private File apneaFile;
	private MinuteFile minuteFile;
	long fileUpdateTime;
    long minuteFileUpdatetime;
    long oxyFileUpdateTime;
	long beginTimeOffset= 0;
	/**
	 * Each PP line moves the time on by 30 * rate, which is 5400 units.
	 */
	final long rate= 180;

	private Collection<ApneaDataListener> dataListeners = new HashSet<ApneaDataListener>();

	/**
	 * Matches name = value, where the value needs a decimal point or is NaN; "AHI = 12.5" yields
	 * 12.5, while "AHI = 12" throws.
	 */
	private static Pattern SeparatedValue= Pattern.compile("([a-zA-Z0-9_]+)\\s*=\\s*((-?[0-9]+\\.[0-9]+)|NaN)");
	/**
	 * A leading number with an optional fraction, or NaN; a line of -1 ends a block, and a line
	 * that does not match throws.
	 */
	private static Pattern LineValue= Pattern.compile("^\\s*((-?[0-9]+(\\.[0-9]+)?)|NaN)\\s*");
	private boolean upToDate;
    List<HolterDataFile> dependencies;

	public ApneaData(File dataFile, MinuteFile minuteFile, HolterDataFile... files) {
			dependencies = new ArrayList<HolterDataFile>();
			this.apneaFile= dataFile;
			this.minuteFile= minuteFile;
			if (minuteFile != null) {
			    dependencies.add(minuteFile);
			    minuteFile.addObserver(this);
			}
			for (HolterDataFile f: files) {
			    f.addObserver(this);
			    dependencies.add(f);
			}
			// Without an application model the offset stays 0.
			if (ApplicationModelWithPatient.hasModel())
				beginTimeOffset= ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
			if (apneaFile.exists()) {
				try {
					// A format error throws unchecked and escapes the constructor; only an
					// IOException leaves values empty.
					read(dataFile, minuteFile);
				} catch (IOException e) {
					values= NO_VALUES;
				}
			}
	}

	/**
	 * Returns true when values may have changed: the file's timestamp differs from the last read,
	 * or the file vanished while values were loaded.
	 */
	public boolean reload() {
		if (apneaFile.exists()) {
			if (apneaFile.lastModified() != fileUpdateTime) {
				try {
					read(apneaFile, minuteFile);
                    recomputeUpToDate();
					return true;
				} catch (IOException e) {
					values= NO_VALUES;
					return true;
				}
			}
		} else {
			if (values == NO_VALUES)
				return false;
			values= NO_VALUES; return true;
		}
		return false;
	}

	private void recomputeUpToDate() {
        setAHIUpToDate(isFileUptoDate());
	}

	private void fireChanged() {
		this.setChanged(); notifyObservers();
	}

	private void read(File dataFile, MinuteFile minuteFile) throws IOException {
		fileUpdateTime= dataFile.lastModified();
		if (null != minuteFile) {
		    minuteFileUpdatetime = minuteFile.getLastUpdateTime();
		}
		List<DataValue> valueList= new ArrayList<DataValue>();
		LineNumberReader reader= new LineNumberReader(new FileReader(dataFile));
		try {
			String line= null;
			while(null != (line = reader.readLine())) {
				if (line.startsWith("ProcessedTimeAHI")) {
					setProcessedTimeAHIFromLine(line);
				} else if (line.startsWith("AHI")) {
					setAHIFromLine(line);
				} else if (line.startsWith("PP")) {
					// The PP block must come before ApneaIntervals, which indexes into the values
					// the PP block added.
					setPPFromFile(valueList, reader);
				} else if (line.startsWith("ApneaIntervals")) {
					setIntervalsFromFile(valueList, reader);
				}
			}
		} catch(IOException ex) {
			// Read errors inside the loop surface unchecked; only opening the file raises an
			// IOException to the caller.
			throw new RuntimeException("Invalid apnea file format", ex);
		} finally {
			if (reader != null)
				reader.close();
		}
		values= valueList.toArray(new DataValue[valueList.size()]);
		setSleepPeriods(valueList, minuteFile);
	}

	private void setSleepPeriods(List<DataValue> valueList, MinuteFile minuteFile) {
		if (minuteFile == null) {
			return;
		}
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			S.fatal("Internal Error:  No message digest", e);
		}
		int i = 0;
		for (DataValue v: valueList) {
			// Each minute record covers two values: values 0 and 1 use record 0, values 2 and 3
			// use record 1; a null record leaves the flag false.
			MinuteFile.MinuteRecord record = minuteFile.getRecord(i / 2);
			if (record != null) {
				boolean apnea = record.isApnea();
				digest.update((byte) (apnea ? 1 : 0));
				v.loadSleepPeriod(apnea);
			}
			++i;
		}
	}


	/**
	 * The apnea file counts as current when its modification time is not older than any
	 * dependency's last update; a missing file reads as 0.
	 */
	private boolean isFileUptoDate() {
		long lMod = getLastModification();
        for (HolterDataFile f: dependencies) {
            if (lMod < f.getLastUpdateTime()) {
                return false;
            }
        }
        return true;
    }

	private long getLastModification() {
		return apneaFile.lastModified();
	}




	private void setAHIFromLine(String line) {
		ahi= getValueFromLine(line);
	}



	private void setIntervalsFromFile(List<DataValue> valueList, BufferedReader reader) throws IOException {
		String line;
		int index= 0;
		while (null != (line = reader.readLine())) {
			double value= getValue(line);
			// A positive value marks apnea; more entries than PP values make get throw.
			if (value == -1)
				break;
			DataValue dv= valueList.get(index);
			dv.apnea= value > 0;
			++index;
		}
	}

	private void setPPFromFile(List<DataValue> valueList, BufferedReader reader) throws IOException {
		String line;
		int count= 0;
		while (null != (line = reader.readLine())) {
			double value= getValue(line);
			// For example, count 2 gives 2 * 30 * 180 = 10800.
			long time= (count * 30 * rate);
			if (value == -1)
				break;
			valueList.add(new DataValue(time, value));
			++count;
		}
	}

	private double getValue(String line) {
		Matcher m= LineValue.matcher(line);
		if (m.find()) {
			return Double.parseDouble(m.group());
		}
		throw new RuntimeException("Cannot find value in " + line);
	}

	private void setProcessedTimeAHIFromLine(String line) {
		processedTimeAHI= getValueFromLine(line);
	}

	private double getValueFromLine(String line) {
		Matcher m= SeparatedValue.matcher(line);
		if (m.find()) {
			return Double.parseDouble(m.group(2));
		}
		throw new RuntimeException("Cannot find value in " + line);
	}

	public double getAhi() {
		return ahi;
	}
	public double getProcessedTimeAHI() {
		return processedTimeAHI;
	}
	public DataValue[] getValues() {
		return values;
	}
	public boolean hasValues() {
		return values != NO_VALUES;
	}

	public long getFileUpdateTime() {
		return fileUpdateTime;
	}

	/**
	 * Computed fresh from the timestamps rather than from the cached upToDate field.
	 */
	public boolean isAHIUpToDate() {
		return isFileUptoDate();
	}

	/**
	 * Notifies both kinds of observer only on a transition; upToDate starts false.
	 */
	private void setAHIUpToDate(boolean newValue) {
		boolean old= upToDate;
		upToDate= newValue;
		if (old != newValue) {
			fireChanged();
			fireStatusUpdate();
		}
	}

	public long getBeginTimeOffset() {
		return beginTimeOffset;
	}
	public void setBeginTimeOffset(long beginTimeOffset) {
		this.beginTimeOffset = beginTimeOffset;
	}

	public void addListener(ApneaDataListener l) {
		dataListeners.add(l);
	}

	public void removeListener(ApneaDataListener l) {
		dataListeners.remove(l);
	}

	protected void fireStatusUpdate() {
		for (ApneaDataListener l: dataListeners) {
			l.upToDateStatusChanged();
		}
	}

    /**
     * Called when a dependency notifies; rechecks the timestamps.
     */
    @Override
    public void update(Observable o, Object arg) {
        recomputeUpToDate();
    }
}
